package ir.selvora.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF makes every color fully opaque.
 */
object NitroColors {
    val ObsidianBg = Color(0xFF080B11)
    val SurfaceCard = Color(0xFF0F141F)
    val SurfaceElevated = Color(0xFF161D2C)
    val SurfaceSubtle = Color(0xFF1C2538)

    val BorderSubtle = Color(0xFF1F293D)
    val BorderStrong = Color(0xFF2D3B56)

    val Emerald = Color(0xFF10E899)
    val TintEmerald = Color(0xFF0B2922)

    val Violet = Color(0xFF6D4AFF)
    val VioletSoft = Color(0xFFA38CFF)
    val TintViolet = Color(0xFF1C163A)

    val Cyan = Color(0xFF18C8F0)
    val Amber = Color(0xFFF5A524)
    val TintAmber = Color(0xFF2A1F10)
    val Danger = Color(0xFFF43F5E)
    val TintDanger = Color(0xFF2B131D)

    val TextPrimary = Color(0xFFF3F6FC)
    val TextSecondary = Color(0xFFB4C0D4)
    val TextMuted = Color(0xFF7D8BA5)

    // Aliases of the colors above.
    val Stroke = BorderSubtle
    /**
     * Aliases must stay below their targets, because object properties initialize in declaration
     * order. Changing a target color also changes its alias.
     */
    val NeonViolet = Violet
    val NeonVioletGlow = VioletSoft
    val Rose = Danger
}
