/*
 * Stores the session token, phone, guest mode, DNS mode, auto-register flag and dismissed
 * announcement version in one Preferences DataStore, and exposes them as a UserPrefs flow. Each
 * setter is a single atomic edit. prefsFlow turns the stored keys into UserPrefs and fills in
 * defaults for missing ones, and getDnsMode takes one snapshot from that flow. Session and guest
 * mode are tied together: saving a session leaves guest mode, entering guest mode blanks the
 * token, and clearAuth drops both credentials.
 */
package ir.selvora.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ir.selvora.app.data.model.DnsMode
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one shared DataStore for the selvora_prefs file across all Context
 * instances.
 */
internal val Context.nitroDataStore: DataStore<Preferences> by preferencesDataStore(name = "selvora_prefs")

/**
 * DataStore wrapper for small key-value settings (auth token, user preferences).
 */
class SettingsDataStore(private val context: Context) {

    // These key names are the identifiers written to the file, so renaming one leaves earlier
    // saved values unread under the new name.
    private object Keys {
        val TOKEN = stringPreferencesKey("auth_token")
        val PHONE = stringPreferencesKey("user_phone")
        val GUEST_MODE = booleanPreferencesKey("guest_mode")
        val DNS_MODE = stringPreferencesKey("dns_mode")
        val AUTO_REGISTER_ON_CONNECT = booleanPreferencesKey("auto_register_on_connect")
        // Last dismissed announcement version.
        val DISMISSED_ANNOUNCEMENT_VERSION = intPreferencesKey("dismissed_announcement_version")
    }

    // An IOException while reading turns into empty preferences, so each field falls back to its
    // default (autoRegisterOnConnect true, dismissed version 0). Any other exception is rethrown
    // to the collector.
    val prefsFlow: Flow<UserPrefs> = context.nitroDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { p ->
            UserPrefs(
                token = p[Keys.TOKEN].orEmpty(),
                phone = p[Keys.PHONE].orEmpty(),
                guestMode = p[Keys.GUEST_MODE] ?: false,
                dnsMode = DnsMode.fromId(p[Keys.DNS_MODE]),
                autoRegisterOnConnect = p[Keys.AUTO_REGISTER_ON_CONNECT] ?: true,
                dismissedAnnouncementVersion = p[Keys.DISMISSED_ANNOUNCEMENT_VERSION] ?: 0,
            )
        }

    // Token, phone and guest flag change in one transaction, so collectors never see a saved
    // session while guest mode is still on.
    suspend fun saveSession(token: String, phone: String) {
        context.nitroDataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.PHONE] = phone
            it[Keys.GUEST_MODE] = false
        }
    }

    /** Enter/leave guest mode. Entering guest mode clears cached auth. */
    suspend fun setGuestMode(enabled: Boolean) {
        context.nitroDataStore.edit {
            it[Keys.GUEST_MODE] = enabled
            // Only entering guest mode blanks the token, and it writes an empty string rather than
            // removing the key. Leaving guest mode keeps whatever token is stored.
            if (enabled) it[Keys.TOKEN] = ""
        }
    }

    suspend fun setDnsMode(mode: DnsMode) {
        context.nitroDataStore.edit { it[Keys.DNS_MODE] = mode.id }
    }

    suspend fun setAutoRegisterOnConnect(enabled: Boolean) {
        context.nitroDataStore.edit { it[Keys.AUTO_REGISTER_ON_CONNECT] = enabled }
    }

    suspend fun setDismissedAnnouncementVersion(version: Int) {
        context.nitroDataStore.edit { it[Keys.DISMISSED_ANNOUNCEMENT_VERSION] = version }
    }

    // Removes the keys rather than blanking them; prefsFlow still reads them as empty strings, so
    // hasSessionOrGuest becomes false.
    suspend fun clearAuth() {
        context.nitroDataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.PHONE)
            it[Keys.GUEST_MODE] = false
        }
    }

    /** Reads the current DNS mode. */
    suspend fun getDnsMode(): DnsMode {
        // first() suspends until DataStore delivers its first snapshot, then stops collecting.
        return prefsFlow.first().dnsMode
    }
}
