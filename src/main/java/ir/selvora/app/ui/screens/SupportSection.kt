package ir.selvora.app.ui.screens

/**
 * Declaration order sets each entry's ordinal and the iteration order of entries.
 */
private enum class SupportSection(val labelFa: String) {
    TICKETS("تیکت پشتیبانی"),
    DOMAINS("درخواست دامنه"),
}
