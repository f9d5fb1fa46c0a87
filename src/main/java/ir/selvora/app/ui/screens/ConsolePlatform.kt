/*
 * Enumerates four target platforms, each with a display title. summary builds a Persian menu path
 * for that platform with the caller's two DNS addresses interpolated, primary before secondary.
 */
package ir.selvora.app.ui.screens

enum class ConsolePlatform(val title: String) {
    PS5("PS5"),
    XBOX("Xbox"),
    WINDOWS("Windows"),
    IOS("iOS");

    // Step-by-step DNS setup instructions for this platform.
    fun summary(primaryDns: String, secondaryDns: String): String = when (this) {
        PS5 -> "مسیر PS5: بخش Network \u2794 Set Up Internet \u2794 دکمه Options روی وای\u200cفای \u2794 Advanced Settings \u2794 تنظیم DNS روی Manual ($primaryDns / $secondaryDns)"
        XBOX -> "مسیر Xbox: وارد Settings \u2794 General \u2794 Network settings \u2794 Advanced settings \u2794 DNS settings: Manual شده و $primaryDns و $secondaryDns را ثبت کنید."
        WINDOWS -> "مسیر Windows: بخش Control Panel \u2794 Change adapter settings \u2794 Properties روی شبکه \u2794 TCP/IPv4 و ثبت $primaryDns / $secondaryDns."
        IOS -> "مسیر iPhone / iPad: وارد Settings \u2794 Wi-Fi \u2794 آیکون i کنار وای\u200cفای \u2794 Configure DNS \u2794 Manual و ثبت $primaryDns و $secondaryDns."
    }
}
