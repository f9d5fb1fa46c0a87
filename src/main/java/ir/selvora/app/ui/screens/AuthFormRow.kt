/*
 * Draws the phone-number entry row on the auth screen as a rounded, bordered row with a fixed
 * country label on the left and an editable field filling the rest. The field shows
 * `AuthUiState.phoneInput` and passes each edit to `onPhoneChange`, so the caller owns the text.
 * Pressing the keyboard's Done action calls `onRequestOtp`.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.AuthUiState

@Composable
internal fun PhoneInputField(
    state: AuthUiState,
    onRequestOtp: () -> Unit,
    onPhoneChange: (String) -> Unit,
) {
    // One shape is used for both clip and border, so the dark background and the violet outline
    // share the same 14dp corners; without the clip, the background would keep square corners
    // under the rounded border.
    val fieldFrameShape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(fieldFrameShape)
            .background(NitroColors.obsidianBg)
            .border(1.5.dp, NitroColors.violet, fieldFrameShape)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The country label is only displayed: it is never added to the value sent through
        // `onPhoneChange`.
        LtrText(
            text = "+98 IR",
            color = NitroColors.textMuted,
            style = MaterialTheme.typography.labelLarge,
            singleLine = true,
        )
        Spacer(Modifier.width(12.dp))
        // The Done handler has a `KeyboardActionScope` receiver, so `onRequestOtp` is wrapped to
        // fit that type. Keying `remember` on `onRequestOtp` rebuilds the wrapper only when a new
        // callback arrives.
        val onPhoneDone: KeyboardActionScope.() -> Unit = remember(onRequestOtp) { { onRequestOtp() } }
        // `weight(1f)` gives the field all the width left after the label and the 12dp spacer.
        BasicTextField(
            value = state.phoneInput,
            onValueChange = onPhoneChange,
            modifier = Modifier.weight(1f),
            // Phone digits stay left-to-right even inside an RTL layout.
            textStyle =
                MaterialTheme.typography.titleMedium.copy(
                    color = NitroColors.textPrimary,
                    fontFamily = FontFamily.Monospace,
                    fontFeatureSettings = "tnum",
                    letterSpacing = 1.sp,
                    textDirection = TextDirection.Ltr,
                    textAlign = TextAlign.End,
                ),
            singleLine = true,
            cursorBrush = SolidColor(NitroColors.emerald),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            keyboardActions =
                KeyboardActions(
                    onDone = onPhoneDone,
                ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The hint appears only while the input is an empty string. Because the box
                    // aligns its content to `CenterEnd`, the hint and the typed digits both sit
                    // against the right edge.
                    if (state.phoneInput.isEmpty()) {
                        Text(
                            text = "0912 345 6789",
                            color = NitroColors.textMuted.copy(alpha = 0.55f),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 15.sp,
                        )
                    }
                    // The inner text field must be called inside `decorationBox`; otherwise the
                    // editable text and cursor are not drawn.
                    innerTextField()
                }
            },
        )
    }
}
