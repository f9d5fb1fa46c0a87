/*
 * Renders the resend-code text inside a Row, switching wording and colour on whether a resend
 * cooldown is still running.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.AuthUiState
import ir.selvora.app.util.PhoneNormalizer

@Composable
fun RowScope.ResendLabel(state: AuthUiState) {
    // Any cooldown above zero, for example 45, passes "45" through PhoneNormalizer.toPersianDigits
    // into a muted countdown label. Zero or below shows the cyan resend prompt instead.
    Text(
        text = if (state.resendCooldownSec > 0)
            "ارسال مجدد کد (${PhoneNormalizer.toPersianDigits(state.resendCooldownSec.toString())} ثانیه)"
        else
            "ارسال مجدد کد پیامکی",
        color = if (state.resendCooldownSec > 0) NitroColors.textMuted else NitroColors.cyan,
        style = MaterialTheme.typography.bodyMedium
    )
}
