/*
 * Lists four tabs, each pairing a Persian display label with a rounded Material icon; declaration
 * order fixes each entry's ordinal.
 */
package ir.selvora.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(val labelFa: String, val icon: ImageVector) {
    /**
     * Labels don't mirror the constant names: HOME reads "connection" and PLANS reads
     * "subscription".
     */
    HOME("اتصال", Icons.Rounded.Shield),
    DEVICES("کنسول", Icons.Rounded.SportsEsports),
    SUPPORT("پشتیبانی", Icons.Rounded.SupportAgent),
    PLANS("اشتراک", Icons.Rounded.WorkspacePremium),
}
