/*
 * Snapshot of the stored settings, built by SettingsDataStore.prefsFlow with a default for each
 * field.
 */
package ir.selvora.app.data.local

import ir.selvora.app.data.model.DnsMode

data class UserPrefs(
    val token: String = "",
    val phone: String = "",
    val guestMode: Boolean = false,
    val dnsMode: DnsMode = DnsMode.AUTO_DOH_FALLBACK,
    val autoRegisterOnConnect: Boolean = true,
    val dismissedAnnouncementVersion: Int = 0,
) {
    /**
     * A token of only whitespace, such as "  ", counts as no session.
     */
    val hasSessionOrGuest: Boolean get() = token.isNotBlank() || guestMode
}
