/*
 * Lists the four phases that VpnStatus.state can take.
 */
package ir.selvora.app.service

enum class VpnConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
