/*
 * Closed set of five badge tones; ordinals run from EMERALD 0 to MUTED 4.
 */
package ir.selvora.app.ui.components

enum class BadgeTone {
    EMERALD,
    VIOLET,
    AMBER,
    DANGER,
    MUTED,
}
