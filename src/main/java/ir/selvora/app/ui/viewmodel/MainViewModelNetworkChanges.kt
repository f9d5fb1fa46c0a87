package ir.selvora.app.ui.viewmodel

import ir.selvora.app.data.network.NetworkSnapshot
import ir.selvora.app.data.network.NetworkTransportKind
import ir.selvora.app.service.VpnConnectionState
import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.handleNetworkSnapshot(snapshot: NetworkSnapshot) {
    // Read before the update below overwrites it, so the old transport can be compared with the
    // new one.
    val prevSignature = _uiState.value.networkTransport
    _uiState.update { it.copy(networkTransport = snapshot.transport, networkConnected = snapshot.isConnected) }
    if (!snapshot.isConnected) return
    // NONE means there was no earlier transport, so the first connection skips IP re-registration
    // and the ping test.
    val isFirstTransport = prevSignature == NetworkTransportKind.NONE
    val state = _uiState.value
    if (state.prefs.token.isNotBlank()) {
        refreshProfile(silent = true)
        // The public IP may have changed with the transport, so register it again while the VPN is up.
        if (!isFirstTransport && prevSignature != snapshot.transport) {
            val vpn = vpnStatus.value
            if (state.prefs.autoRegisterOnConnect &&
                (vpn.state == VpnConnectionState.CONNECTED || vpn.state == VpnConnectionState.CONNECTING)
            ) {
                registerCurrentIp()
            }
        }
    }
    if (!isFirstTransport) {
        runPingTest()
    }
}
