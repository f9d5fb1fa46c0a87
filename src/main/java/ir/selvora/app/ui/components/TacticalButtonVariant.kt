/*
 * Closed set of three button style variants; an exhaustive when-expression over it must handle all
 * three.
 */
package ir.selvora.app.ui.components

enum class TacticalButtonVariant {
    EMERALD,
    VIOLET,
    SECONDARY,
}
