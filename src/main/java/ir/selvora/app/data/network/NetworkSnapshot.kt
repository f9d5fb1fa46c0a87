/*
 * One connectivity reading; its equality drives the monitor's duplicate filtering.
 */
package ir.selvora.app.data.network

data class NetworkSnapshot(
    val isConnected: Boolean,
    val transport: NetworkTransportKind,
    val signature: String,
)
