/*
 * Defines the app's color palette as fixed Compose Color constants in one object, with extra names
 * that reuse the same values.
 */
package ir.selvora.app.ui.theme

import androidx.compose.ui.graphics.Color

object NitroColors {
    /**
     * Each value is written as 0xAARRGGBB, so the leading FF makes every color here fully opaque.
     */
    val obsidianBg = Color(0xFF080B11)
    val surfaceCard = Color(0xFF0F141F)
    val surfaceElevated = Color(0xFF161D2C)
    val surfaceSubtle = Color(0xFF1C2538)

    val borderSubtle = Color(0xFF1F293D)
    val borderStrong = Color(0xFF2D3B56)

    val emerald = Color(0xFF10E899)
    val tintEmerald = Color(0xFF0B2922)

    val violet = Color(0xFF6D4AFF)
    val violetSoft = Color(0xFFA38CFF)
    val tintViolet = Color(0xFF1C163A)

    val cyan = Color(0xFF18C8F0)
    val amber = Color(0xFFF5A524)
    val tintAmber = Color(0xFF2A1F10)
    val danger = Color(0xFFF43F5E)
    val tintDanger = Color(0xFF2B131D)

    val textPrimary = Color(0xFFF3F6FC)
    val textSecondary = Color(0xFFB4C0D4)
    val textMuted = Color(0xFF7D8BA5)

    // Aliases of the colors above.
    val stroke = borderSubtle
    /**
     * neonViolet and purpleAccent both read violet, so changing violet changes all three.
     */
    val neonViolet = violet
    val neonVioletGlow = violetSoft
    val rose = danger
    val blueElectric = cyan
    val purpleAccent = violet
}
