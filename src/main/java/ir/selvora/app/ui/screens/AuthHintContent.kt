/*
 * Draws a tappable banner that shows the test OTP hint held in AuthUiState, with an icon and a
 * fixed label at one end and the hint value at the other. Tapping anywhere on the banner calls
 * onFillHint; the banner does not change state itself. It is declared on AnimatedVisibilityScope,
 * so callers can only place it inside an AnimatedVisibility content block.
 */
package ir.selvora.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.AuthUiState

@Composable
fun AnimatedVisibilityScope.TestOtpHintBanner(
    state: AuthUiState,
    onFillHint: () -> Unit
) {
    // A null hint becomes an empty string, so the banner still draws with a blank value; the
    // caller decides whether it appears at all.
    val hint = state.testOtpHint ?: ""
    // Modifier order matters: clip comes before background so the fill follows the rounded
    // corners, and clickable comes after clip but before the inner padding, so the tap area
    // includes the padding. SpaceBetween pushes the label group and the hint value to opposite
    // ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(NitroColors.tintEmerald)
            .border(1.dp, NitroColors.emerald.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .clickable(onClick = onFillHint)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null contentDescription marks the icon as decorative, because the label next to it
            // carries the meaning.
            Icon(
                Icons.Rounded.AutoFixHigh,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = NitroColors.emerald
            )
            Text(
                "کد آزمایشی سرور:",
                color = NitroColors.emerald,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // singleLine keeps the hint value on one line.
        LtrText(
            hint,
            fontWeight = FontWeight.Bold,
            color = NitroColors.textPrimary,
            singleLine = true
        )
    }
}
