/*
 * Transport kinds; NONE marks that no internet-capable network is available.
 */
package ir.selvora.app.data.network

enum class NetworkTransportKind {
    WIFI,
    CELLULAR,
    OTHER,
    NONE,
}
