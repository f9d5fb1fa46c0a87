/*
 * Enumerates four billing periods, each carrying a Persian display title.
 */
package ir.selvora.app.ui.screens

enum class BillingPeriod(val titleFa: String) {
    SEVEN_DAYS("۷ روزه"),
    ONE_MONTH("۱ ماهه"),
    THREE_MONTHS("۳ ماهه"),
    ONE_YEAR("۱ ساله")
}
