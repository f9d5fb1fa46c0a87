/*
 * Immutable snapshot of VPN connection state and DNS query counters; every field has a default, so
 * VpnStatus() means disconnected, zero counts, automatic DoH-fallback mode and no error.
 */
package ir.selvora.app.service

import ir.selvora.app.data.model.DnsMode

data class VpnStatus(
    val state: VpnConnectionState = VpnConnectionState.DISCONNECTED,
    val connectedSinceMs: Long = 0L,
    val queriesRouted: Long = 0L,
    val udpSuccessCount: Long = 0L,
    val dohSuccessCount: Long = 0L,
    val failedCount: Long = 0L,
    val activeDnsMode: DnsMode = DnsMode.AUTO_DOH_FALLBACK,
    val lastError: String? = null,
)
