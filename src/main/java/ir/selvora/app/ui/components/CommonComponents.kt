/*
 * Shared Compose building blocks for the app's dark theme: left-to-right text, a flat bordered
 * card, status badges, a filled button, a tap-to-copy row, a game ping row and the top brand bar.
 * Badge colours come from a BadgeTone mapped to a background, border and foreground from
 * NitroColors. StatusPill maps a colour back to a tone and NitroTopBrandBar picks a tone from
 * connection flags, and both then render through BadgeStatus. CopyableEndpointRow and GamePingRow
 * show their values through LtrText in monospace. The copy row calls copyText and keeps a local
 * copied flag that a LaunchedEffect clears again.
 */
package ir.selvora.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.ui.theme.NitroColors
import kotlinx.coroutines.delay

/**
 * نمایش متن/عدد همیشه LTR.
 * Never flips in RTL mode.
 */
@Composable
fun LtrText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = NitroColors.textPrimary,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    fontWeight: FontWeight? = null,
    monospace: Boolean = false,
    maxLines: Int = 1,
    singleLine: Boolean = false,
) {
    // The provider forces left-to-right layout for the modifier, and textDirection Ltr in the
    // style fixes the bidi order inside the string, so digits, addresses and Latin text are
    // neither mirrored nor reordered on a right-to-left screen.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // With monospace, both the font family and the "tnum" feature (tabular, equal-width
        // figures) are swapped in, so changing numbers keep their width; otherwise the caller's
        // style values stay. singleLine overrides maxLines, so maxLines = 3 with singleLine = true
        // gives 1 line, and overflow always ellipsizes.
        Text(
            text = text,
            modifier = modifier,
            color = color,
            style = style.copy(
                fontFamily = if (monospace) FontFamily.Monospace else style.fontFamily,
                textDirection = TextDirection.Ltr,
                fontFeatureSettings = if (monospace) "tnum" else style.fontFeatureSettings,
            ),
            fontWeight = fontWeight ?: style.fontWeight,
            maxLines = if (singleLine) 1 else maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Premium matte card container */
@Composable
fun NitroCard(
    modifier: Modifier = Modifier,
    borderColor: Color = NitroColors.borderSubtle,
    containerColor: Color = NitroColors.surfaceCard,
    cornerRadius: Dp = 20.dp,
    contentPadding: Dp = 16.dp,
    horizontalPadding: Dp = contentPadding,
    verticalPadding: Dp = contentPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended after the caller's modifier, so the card takes the full width
    // unless an earlier width modifier limits it. Zero elevation plus a 1dp border gives a flat
    // outlined look, with the edge coming from borderColor rather than a shadow.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderColor),
    ) {
        // Both paddings default to contentPadding, so contentPadding = 12.dp alone pads 12dp all
        // round, while horizontalPadding = 20.dp with the other defaults gives 20dp horizontal and
        // 16dp vertical.
        Column(modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding)) { content() }
    }
}

/**
 * نشان وضعیت استاندارد (badge) — با dot اختیاری.
 * جایگزین StatusPill با قابلیت بیشتر.
 */
@Composable
fun BadgeStatus(
    text: String,
    tone: BadgeTone,
    modifier: Modifier = Modifier,
    showDot: Boolean = true,
    forceLtr: Boolean = false,
) {
    // Each tone maps to a background, border and foreground; because these `when` expressions are
    // exhaustive over the enum, adding a BadgeTone constant will not compile until every branch
    // set handles it. MUTED uses neutral surface and border colours instead of tinted accents.
    val bg = when (tone) {
        BadgeTone.EMERALD -> NitroColors.tintEmerald
        BadgeTone.VIOLET -> NitroColors.tintViolet
        BadgeTone.AMBER -> NitroColors.tintAmber
        BadgeTone.DANGER -> NitroColors.tintDanger
        BadgeTone.MUTED -> NitroColors.surfaceElevated
    }
    val border = when (tone) {
        BadgeTone.EMERALD -> NitroColors.emerald.copy(alpha = 0.45f)
        BadgeTone.VIOLET -> NitroColors.violet.copy(alpha = 0.65f)
        BadgeTone.AMBER -> NitroColors.amber.copy(alpha = 0.60f)
        BadgeTone.DANGER -> NitroColors.danger.copy(alpha = 0.60f)
        BadgeTone.MUTED -> NitroColors.borderStrong
    }
    // The same fg colours both the dot and the text, so the two always match.
    val fg = when (tone) {
        BadgeTone.EMERALD -> NitroColors.emerald
        BadgeTone.VIOLET -> NitroColors.violetSoft
        BadgeTone.AMBER -> NitroColors.amber
        BadgeTone.DANGER -> NitroColors.danger
        BadgeTone.MUTED -> NitroColors.textMuted
    }
    // RoundedCornerShape(50) means 50 percent corners, giving a stadium shape at any height. The
    // clip comes before background so the fill follows the shape, and padding comes last so it
    // sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showDot) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(fg))
        }
        // softWrap = false with maxLines = 1 keeps the badge on one line and ellipsizes long text.
        // forceLtr changes only the text direction, not the layout direction as LtrText does.
        Text(
            text,
            color = fg,
            fontWeight = FontWeight.Bold,
            style = if (forceLtr) MaterialTheme.typography.labelSmall.copy(textDirection = TextDirection.Ltr) else MaterialTheme.typography.labelSmall,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Status pill — BadgeStatus بدون dot، با tone برگرفته از رنگ */
@Composable
fun StatusPill(text: String, accentColor: Color, modifier: Modifier = Modifier) {
    // `when` with a subject compares with equals, so only these exact Color values match; a
    // variant such as NitroColors.emerald.copy(alpha = 0.5f) falls through to MUTED. Both violet
    // and violetSoft give VIOLET.
    val tone = when (accentColor) {
        NitroColors.emerald -> BadgeTone.EMERALD
        NitroColors.violet, NitroColors.violetSoft -> BadgeTone.VIOLET
        NitroColors.amber -> BadgeTone.AMBER
        NitroColors.danger -> BadgeTone.DANGER
        else -> BadgeTone.MUTED
    }
    BadgeStatus(text = text, tone = tone, modifier = modifier, showDot = false)
}


/**
 * Shared, correctly-sized tactical button.
 *
 * The height is fixed here so every usage of it looks the same.
 */
@Composable
fun TacticalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: TacticalButtonVariant = TacticalButtonVariant.EMERALD,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    height: Dp = 48.dp,
) {
    // EMERALD draws its content in the page background colour for contrast on the bright fill. The
    // disabled colours reuse the same pair at lower alpha, so a disabled button keeps its
    // variant's hue.
    val container = when (variant) {
        TacticalButtonVariant.EMERALD -> NitroColors.emerald
        TacticalButtonVariant.VIOLET -> NitroColors.violet
        TacticalButtonVariant.SECONDARY -> NitroColors.surfaceElevated
    }
    val content = when (variant) {
        TacticalButtonVariant.EMERALD -> NitroColors.obsidianBg
        TacticalButtonVariant.VIOLET -> NitroColors.textPrimary
        TacticalButtonVariant.SECONDARY -> NitroColors.textPrimary
    }
    // Only SECONDARY gets an outline, since its fill is a neutral surface; the filled variants
    // pass null for no border.
    val border = when (variant) {
        TacticalButtonVariant.SECONDARY ->
            BorderStroke(1.dp, NitroColors.borderStrong)
        else -> null
    }
    // Loading also disables the button, so taps while a request runs don't fire onClick again. The
    // height is applied after the caller's modifier, so it overrides any height set there.
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = modifier.height(height),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.55f),
            disabledContentColor = content.copy(alpha = 0.7f),
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        border = border,
    ) {
        // While loading, the spinner replaces the icon and the label completely, drawn in the same
        // content colour.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = content,
            )
        } else {
            // The icon has no content description because the label beside it carries the meaning.
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text,
                color = content,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * ردیف endpoint با دکمهٔ کپی تک ضرب.
 *
 * Click-to-copy; shows copied-feedback for a moment instead of a toast.
 */
@Composable
fun CopyableEndpointRow(label: String, value: String, modifier: Modifier = Modifier) {
    // The context is needed only to reach the clipboard service in copyText.
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so the copied state resets to false when the
    // composable leaves composition or the activity is recreated.
    var copied by remember { mutableStateOf(false) }
    // Reset the copied feedback after a short delay.
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }
    // Remembering the lambda keyed on context, label and value keeps onClick stable across
    // recompositions. Setting copied to true restarts the effect keyed on copied, which waits 1600
    // ms and sets it back. A second tap while already true writes an equal value, so the key
    // doesn't change and the timer isn't extended: the feedback still ends 1600 ms after the first
    // tap.
    val handleCopy: () -> Unit = remember(context, label, value) {
        {
            copyText(context, label, value)
            copied = true
        }
    }
    // clickable comes after clip, so the ripple follows the rounded shape, and before padding, so
    // the padded area is part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NitroColors.obsidianBg)
            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
            .clickable(onClick = handleCopy)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text column only the width left after the copy chip, so a long
        // value ellipsizes instead of pushing the chip off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = NitroColors.textMuted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // Longer values use a smaller style: a 23-character value gets labelLarge, a
            // 22-character one titleMedium. LtrText's default single line ellipsizes anything
            // still too wide.
            LtrText(
                value,
                color = NitroColors.emerald,
                style = if (value.length > 22) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                monospace = true,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The chip's background, border, icon, tint and text all switch on copied, giving the
        // feedback in place of a toast.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (copied) NitroColors.tintEmerald else NitroColors.surfaceElevated)
                .border(
                    1.dp,
                    if (copied) NitroColors.emerald.copy(alpha = 0.55f) else NitroColors.borderStrong,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Icon(
                imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (copied) NitroColors.emerald else NitroColors.cyan,
            )
            Text(
                if (copied) "کپی شد" else "کپی",
                color = if (copied) NitroColors.emerald else NitroColors.cyan,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * ردیف ping بازی — نام بازی با مسیر و نشان ping.
 */
@Composable
fun GamePingRow(
    gameName: String,
    routeText: String,
    badgeText: String,
    tone: BadgeTone = BadgeTone.EMERALD,
    modifier: Modifier = Modifier,
) {
    // This row keeps its own tone-to-colour map; it matches BadgeStatus except for slightly
    // different border alphas and textSecondary rather than textMuted for MUTED text.
    val bgBadge = when (tone) {
        BadgeTone.EMERALD -> NitroColors.tintEmerald
        BadgeTone.VIOLET -> NitroColors.tintViolet
        BadgeTone.AMBER -> NitroColors.tintAmber
        BadgeTone.DANGER -> NitroColors.tintDanger
        BadgeTone.MUTED -> NitroColors.surfaceElevated
    }
    val borderBadge = when (tone) {
        BadgeTone.EMERALD -> NitroColors.emerald.copy(alpha = 0.50f)
        BadgeTone.VIOLET -> NitroColors.violet.copy(alpha = 0.55f)
        BadgeTone.AMBER -> NitroColors.amber.copy(alpha = 0.55f)
        BadgeTone.DANGER -> NitroColors.danger.copy(alpha = 0.55f)
        BadgeTone.MUTED -> NitroColors.borderStrong
    }
    val textBadge = when (tone) {
        BadgeTone.EMERALD -> NitroColors.emerald
        BadgeTone.VIOLET -> NitroColors.violetSoft
        BadgeTone.AMBER -> NitroColors.amber
        BadgeTone.DANGER -> NitroColors.danger
        BadgeTone.MUTED -> NitroColors.textSecondary
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NitroColors.surfaceCard)
            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The game name goes through LtrText in monospace, while the route text uses plain Text
        // and so follows the surrounding layout direction.
        Column(modifier = Modifier.weight(1f)) {
            LtrText(
                gameName,
                color = NitroColors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                monospace = true,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                routeText,
                color = NitroColors.textMuted,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The ping badge uses 8dp corners, not the pill shape of BadgeStatus.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bgBadge)
                .border(1.dp, borderBadge, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            LtrText(
                badgeText,
                color = textBadge,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                monospace = true,
            )
        }
    }
}

/**
 * نوار برند بالای صفحه — لوگو + پیل وضعیت.
 */
@Composable
fun NitroTopBrandBar(
    isConnected: Boolean,
    isConnecting: Boolean = false,
    isGuestMode: Boolean,
    hasIpDrift: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both vals are declared without a value and set in each branch below; Kotlin's
    // definite-assignment check ensures every branch assigns both.
    val statusText: String
    val statusTone: BadgeTone
    // The first matching branch wins, so order decides priority: IP drift shows only outside guest
    // mode and beats every other state, connected beats connecting, and guest shows only when
    // neither applies. Example: isConnected = true, isGuestMode = true, hasIpDrift = true skips
    // the drift branch and shows the emerald connected text.
    when {
        !isGuestMode && hasIpDrift -> {
            statusText = "تغییر آی‌پی اینترنت"
            statusTone = BadgeTone.AMBER
        }
        isConnected -> {
            statusText = "متصل • پینگ پایدار"
            statusTone = BadgeTone.EMERALD
        }
        isConnecting -> {
            statusText = "در حال اتصال..."
            statusTone = BadgeTone.EMERALD
        }
        isGuestMode -> {
            statusText = "حالت مهمان"
            statusTone = BadgeTone.VIOLET
        }
        else -> {
            statusText = "آماده اتصال"
            statusTone = BadgeTone.MUTED
        }
    }

    // statusBarsPadding comes before the fixed padding, so the bar first clears the system status
    // bar and then adds its own 18dp by 10dp inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Crop fills the 32dp square without letterboxing, and the clip before background and
            // border keeps all three inside the same 9dp rounded shape.
            Image(
                painter = painterResource(R.drawable.icon_emerald_portrait),
                contentDescription = "پینگ‌راه",
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(NitroColors.surfaceElevated)
                    .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(9.dp)),
                contentScale = ContentScale.Crop,
            )
            Text("پینگ‌راه", color = NitroColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold)
        }
        BadgeStatus(text = statusText, tone = statusTone, showDot = true)
    }
}

/**
 * Used by CopyableEndpointRow; the label becomes the ClipData description, and the text is what
 * gets pasted.
 */
fun copyText(context: Context, label: String, text: String) {
    // runCatching catches any exception from the clipboard calls and its result is discarded, so a
    // failed copy is silent and the caller still shows its copied feedback.
    runCatching {
        // runCatching is inline, so this `return` leaves copyText itself; if the service is
        // missing or not a ClipboardManager, nothing is copied.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
