/*
 * Turns platform network callbacks into a flow of snapshots of the default network. Each callback
 * event ignores its arguments and re-reads the active network through currentSnapshot. That
 * reading is offline, without internet, or connected with a transport and an address-based
 * signature. Equal consecutive snapshots are dropped, so collectors see only changes.
 */
package ir.selvora.app.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class ConnectivityMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each collector registers its own callback. The initial snapshot is sent first, so a value
     * arrives even if no callback fires.
     */
    fun observeNetworkChanges(): Flow<NetworkSnapshot> = callbackFlow {
        trySend(currentSnapshot())

        val callback = object : ConnectivityManager.NetworkCallback() {
            // let {} discards the trySend result so the override returns Unit; a failed send is
            // dropped silently.
            override fun onAvailable(network: Network) = trySend(currentSnapshot()).let {}
            override fun onLost(network: Network) = trySend(currentSnapshot()).let {}
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = trySend(currentSnapshot()).let {}
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = trySend(currentSnapshot()).let {}
        }

        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // A registration failure is swallowed, leaving the flow with only the initial snapshot.
        runCatching { connectivityManager.registerNetworkCallback(request, callback) }

        // Unregisters when collection ends; without this the callback would outlive the flow.
        awaitClose {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }.distinctUntilChanged()

    private fun currentSnapshot(): NetworkSnapshot {
        val activeNetwork = connectivityManager.activeNetwork ?: return NetworkSnapshot(
            isConnected = false,
            transport = NetworkTransportKind.NONE,
            signature = "none",
        )
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return NetworkSnapshot(
            isConnected = false,
            transport = NetworkTransportKind.NONE,
            signature = "none",
        )

        // A network without internet capability counts as disconnected but keeps its own
        // signature, so it differs from having no network.
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (!hasInternet) {
            return NetworkSnapshot(
                isConnected = false,
                transport = NetworkTransportKind.NONE,
                signature = "no_internet",
            )
        }

        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransportKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransportKind.CELLULAR
            else -> NetworkTransportKind.OTHER
        }

        val linkProps = connectivityManager.getLinkProperties(activeNetwork)
        val addresses = buildString {
            linkProps?.linkAddresses?.forEachIndexed { index, addr ->
                if (index > 0) append(",")
                append(addr.address.hostAddress ?: "")
            }
        }

        return NetworkSnapshot(
            isConnected = true,
            transport = transport,
            signature = "${activeNetwork.hashCode()}:${transport}:$addresses",
        )
    }
}
