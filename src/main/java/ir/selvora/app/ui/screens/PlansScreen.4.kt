package ir.selvora.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.util.PhoneNormalizer

// Card for a featured plan: name, price, badges, up to three features
// and the activation button.
@Composable
private fun FeaturedPlanCard(
    plan:        PlanDto,
    highlighted: Boolean,
    isBusy:      Boolean,
    anyBusy:     Boolean,
    isLoggedIn:  Boolean,
    onActivate:  () -> Unit,
) {
    // The highlighted flag also turns the badge tone violet.
    val containerColor = if (highlighted) NitroColors.surfaceElevated else NitroColors.surfaceCard
    val borderColor    = if (highlighted) NitroColors.violet else NitroColors.borderSubtle

    NitroCard(
        containerColor = containerColor,
        borderColor    = borderColor,
        cornerRadius   = 20.dp,
        contentPadding = 16.dp,
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the name the leftover width, so the badge keeps its own size at the
            // row's end.
            Text(
                plan.nameFa,
                modifier   = Modifier.weight(1f),
                color      = NitroColors.textPrimary,
                style      = MaterialTheme.typography.titleMedium,
            )
            // A blank or whitespace-only badgeFa hides the badge entirely.
            if (plan.badgeFa.isNotBlank()) {
                BadgeStatus(plan.badgeFa, if (highlighted) BadgeTone.VIOLET else BadgeTone.EMERALD)
            }
        }

        Spacer(Modifier.height(8.dp))

        Row(
            modifier              = Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            val price = PhoneNormalizer.formatToman(plan.priceToman)
            Text(
                price,
                color      = NitroColors.emerald,
                fontWeight = FontWeight.ExtraBold,
                style      = MaterialTheme.typography.headlineMedium,
            )
            // maxIps goes through toPersianDigits before the fixed label is appended.
            BadgeStatus(PhoneNormalizer.toPersianDigits(plan.maxIps.toString()) + " IP همزمان", BadgeTone.EMERALD, pulse = false)
        }

        // This shows at most three features, and fewer if the list is shorter. An empty list also
        // drops the spacer, so no gap is left.
        val topFeatures = plan.featuresFa.take(3)
        if (topFeatures.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                topFeatures.forEach { feat ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), NitroColors.emerald)
                        Text(feat, color = NitroColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Enabled follows anyBusy, so no card can start a second activation while one is in
        // flight. The spinner follows isBusy, so it shows only on the card that started it.
        TacticalButton(
            text        = if (isLoggedIn) "تمدید یا ارتقای فوری اشتراک" else "ورود و فعال\u200cسازی",
            onClick     = onActivate,
            modifier    = Modifier.fillMaxWidth(),
            variant     = TacticalButtonVariant.VIOLET,
            enabled     = !anyBusy,
            loading     = isBusy,
            leadingIcon = Icons.Rounded.Bolt,
            height      = 46.dp,
        )
    }
}
