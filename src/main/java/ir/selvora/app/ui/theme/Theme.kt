/*
 * Builds the app's Compose look: a Vazirmatn font family, a typography set and a dark Material 3
 * color scheme, both drawn from NitroColors, which SelvoRaTheme hands to MaterialTheme. The font
 * family feeds every typography style, and the typography and scheme are built once as top-level
 * values. Screens pick up these values through MaterialTheme only when composed inside
 * SelvoRaTheme. SelvoRaTheme always uses the dark scheme, so the look does not follow the system
 * dark-mode setting.
 */
package ir.selvora.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import ir.selvora.app.R

/**
 * Four weights map onto two font files: Medium (500) draws with the regular file and SemiBold
 * (600) with the bold file, so asking for Medium gives regular-looking glyphs rather than a true
 * medium cut.
 */
val VazirmatnFontFamily = FontFamily(
    Font(R.font.vazirmatn_regular, weight = FontWeight.Normal),
    Font(R.font.vazirmatn_regular, weight = FontWeight.Medium),
    Font(R.font.vazirmatn_bold, weight = FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, weight = FontWeight.Bold),
)

/**
 * Each style sets its own color, so text using a style shows that NitroColors color unless the
 * caller passes one. Styles not set here, such as bodySmall, keep Material's defaults and the
 * default font rather than Vazirmatn.
 */
private val NitroTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 34.sp,
        color = NitroColors.textPrimary,
    ),
    headlineSmall = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        color = NitroColors.textPrimary,
    ),
    titleLarge = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 26.sp,
        color = NitroColors.textPrimary,
    ),
    titleMedium = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        color = NitroColors.textPrimary,
    ),
    bodyLarge = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 22.sp,
        color = NitroColors.textPrimary,
    ),
    bodyMedium = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        color = NitroColors.textSecondary,
    ),
    labelLarge = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = NitroColors.textPrimary,
    ),
    labelSmall = TextStyle(
        fontFamily = VazirmatnFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        color = NitroColors.textMuted,
    ),
)

/**
 * Roles left unset keep darkColorScheme's defaults. Content on cyan and emerald uses the dark
 * background color for contrast, while content on violet and on error uses the primary text color.
 */
private val NitroDarkScheme = darkColorScheme(
    primary = NitroColors.violet,
    onPrimary = NitroColors.textPrimary,
    secondary = NitroColors.cyan,
    onSecondary = NitroColors.obsidianBg,
    tertiary = NitroColors.emerald,
    onTertiary = NitroColors.obsidianBg,
    background = NitroColors.obsidianBg,
    onBackground = NitroColors.textPrimary,
    surface = NitroColors.surfaceCard,
    onSurface = NitroColors.textPrimary,
    surfaceVariant = NitroColors.surfaceElevated,
    onSurfaceVariant = NitroColors.textSecondary,
    error = NitroColors.danger,
    onError = NitroColors.textPrimary,
    outline = NitroColors.borderSubtle,
)

@Composable
fun SelvoRaTheme(
    content: @Composable () -> Unit,
) {
    // The whole UI is laid out right-to-left regardless of device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // MaterialTheme sits inside the provider, so everything it composes, including content,
        // reads the right-to-left direction.
        MaterialTheme(
            colorScheme = NitroDarkScheme,
            typography = NitroTypography,
            content = content,
        )
    }
}
