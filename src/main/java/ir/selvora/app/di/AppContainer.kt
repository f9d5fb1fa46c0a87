/*
 * Builds the app's shared services from the application context, each created lazily on first
 * access and then reused. The repository is assembled from the same data store, API client and
 * ping tester instances that the container exposes.
 */
package ir.selvora.app.di

import android.content.Context
import ir.selvora.app.data.local.SettingsDataStore
import ir.selvora.app.data.network.ConnectivityMonitor
import ir.selvora.app.data.remote.NitroApiClient
import ir.selvora.app.data.remote.PingTester
import ir.selvora.app.data.repository.NitroRepository

class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container does not hold on to a shorter-lived
     * context such as an activity.
     */
    private val appContext: Context = context.applicationContext

    val settingsDataStore: SettingsDataStore by lazy { SettingsDataStore(appContext) }
    val apiClient: NitroApiClient by lazy { NitroApiClient() }
    val pingTester: PingTester by lazy { PingTester(apiClient) }
    val connectivityMonitor: ConnectivityMonitor by lazy { ConnectivityMonitor(appContext) }
    /**
     * Touching the repository also creates the data store, the API client and the ping tester if
     * they are not yet built.
     */
    val repository: NitroRepository by lazy {
        NitroRepository(
            dataStore = settingsDataStore,
            apiClient = apiClient,
            pingTester = pingTester,
        )
    }
}
