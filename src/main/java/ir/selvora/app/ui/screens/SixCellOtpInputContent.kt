/*
 * Renders a code as six fixed cells, with a signature matching a Compose text field's decoration
 * box. Each cell shows one character or a dash placeholder, and the cell awaiting input is
 * highlighted. The class holds only the string it was built with, so a new instance is needed
 * whenever the code changes.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.selvora.app.ui.theme.NitroColors

// Draws six fixed cells for the entered code; the text field's own inner field is not placed.
internal class OtpCellsDecoration(private val cleanCode: String) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Characters beyond index 5 are never shown; getOrNull returns null past the code's
            // end, which selects the dash.
            for (index in 0 until 6) {
                val cellChar = cleanCode.getOrNull(index)
                // The cell awaiting the next digit; stays on the last cell once the code is complete.
                val isActive = index == cleanCode.length.coerceAtMost(5)
                // weight(1f) splits the remaining row width evenly after the 8.dp gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(NitroColors.obsidianBg)
                        .border(
                            if (isActive) 1.5.dp else 1.dp,
                            if (isActive) NitroColors.emerald else NitroColors.borderStrong,
                            RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = cellChar?.toString() ?: "\u2014",
                        color = when {
                            // A filled cell is checked first, so the filled last cell of a
                            // complete code is not tinted. An empty active cell shows an emerald
                            // dash, and other empty cells show a faded muted dash.
                            cellChar != null -> NitroColors.textPrimary
                            isActive -> NitroColors.emerald
                            else -> NitroColors.textMuted.copy(alpha = 0.6f)
                        },
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
