package ir.selvora.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import ir.selvora.app.ui.theme.NitroColors

// Domain input field of the domain requests pane; the value is always written left to right.
@Composable
private fun DomainRequestsPaneContent(domainInputState: MutableState<String>) {
    // Writes through this delegate go to the caller's state, so the caller sees every edit.
    var domainInput by domainInputState
    // The callback is remembered so the same lambda instance is reused across recompositions.
    // singleLine keeps the domain on one line and stops Enter from inserting a newline.
    OutlinedTextField(
        value = domainInput,
        onValueChange = remember { { value: String -> domainInput = value } },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
        placeholder = { Text("example.com") },
        singleLine = true,
        shape = RoundedCornerShape(11.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = NitroColors.TextPrimary,
            unfocusedTextColor = NitroColors.TextPrimary,
            focusedContainerColor = NitroColors.ObsidianBg,
            unfocusedContainerColor = NitroColors.ObsidianBg,
            focusedBorderColor = NitroColors.Cyan,
            unfocusedBorderColor = NitroColors.BorderSubtle,
        ),
    )

}
