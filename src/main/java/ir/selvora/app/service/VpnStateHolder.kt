/*
 * Keeps a single process-wide VpnStatus in a StateFlow that observers read and the VPN code
 * changes through these methods. setConnecting starts from a fresh status, setConnected keeps the
 * earlier start time while already connected, and setDisconnected resets everything except the DNS
 * mode.
 */
package ir.selvora.app.service

import ir.selvora.app.data.model.DnsMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object VpnStateHolder {
    private val _status = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    fun setConnecting(mode: DnsMode) {
        // Assigning a new VpnStatus rather than a copy returns the counters, the error and the
        // start time to the VpnStatus defaults.
        _status.value = VpnStatus(
            state = VpnConnectionState.CONNECTING,
            activeDnsMode = mode,
        )
    }

    fun setConnected(mode: DnsMode) {
        _status.update {
            it.copy(
                state = VpnConnectionState.CONNECTED,
                connectedSinceMs = if (it.connectedSinceMs > 0L && it.state == VpnConnectionState.CONNECTED) {
                    it.connectedSinceMs
                } else {
                    System.currentTimeMillis()
                },
                activeDnsMode = mode,
                lastError = null,
            )
        }
    }

    fun setMode(mode: DnsMode) {
        _status.update { it.copy(activeDnsMode = mode) }
    }

    fun recordSuccess(usedDoh: Boolean) {
        // update retries its copy by compare-and-set, so counter increments from concurrent
        // queries are not lost.
        _status.update {
            it.copy(
                queriesRouted = it.queriesRouted + 1,
                udpSuccessCount = if (!usedDoh) it.udpSuccessCount + 1 else it.udpSuccessCount,
                dohSuccessCount = if (usedDoh) it.dohSuccessCount + 1 else it.dohSuccessCount,
            )
        }
    }

    fun recordFailure() {
        _status.update { it.copy(failedCount = it.failedCount + 1) }
    }

    fun setError(message: String) {
        _status.update {
            // connectedSinceMs is zeroed along with the move to ERROR, so a later setConnected
            // stamps a new start time.
            it.copy(state = VpnConnectionState.ERROR, connectedSinceMs = 0L, lastError = message)
        }
    }

    fun setDisconnected() {
        _status.update {
            // Only activeDnsMode carries over; the state, counters, error and start time reset to
            // the VpnStatus defaults.
            VpnStatus(
                state = VpnConnectionState.DISCONNECTED,
                activeDnsMode = it.activeDnsMode,
            )
        }
    }
}
