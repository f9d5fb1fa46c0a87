package ir.selvora.app.ui.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection

import ir.selvora.app.ui.theme.NitroColors

// Single-line IP entry field; text is always laid out left-to-right.
internal class ManualIpFieldContent(private val ipText: MutableState<String>) {
    /**
     * remember keeps one lambda instance across recompositions. Every edit is written to ipText as
     * typed, with no filtering or IP check.
     */
    @Composable
    operator fun invoke() {
        // Ltr direction keeps a dotted address in order inside right-to-left text. The Uri
        // keyboard only changes the keys offered and does not restrict input.
        OutlinedTextField(
            value = ipText.value,
            onValueChange = remember { { value: String -> ipText.value = value } },
            textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
            label = { Text("IP") },
            placeholder = { Text("203.0.113.10") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = NitroColors.TextPrimary,
                unfocusedTextColor = NitroColors.TextPrimary,
                focusedBorderColor = NitroColors.Emerald,
                unfocusedBorderColor = NitroColors.BorderStrong
            )
        )
    }
}
