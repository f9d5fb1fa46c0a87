package ir.selvora.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.util.PhoneNormalizer

// Market billing bottom sheet content: the plan summary, the store card and the purchase button.
@Composable
private fun MarketBillingBottomSheetContent(
    plan: PlanDto,
    isBusy: Boolean,
    onLaunchMarketPurchase: () -> Unit
) {
    // This one store name feeds both the card text and the button label, so the two always name
    // the same store.
    val marketName = "کافه‌بازار"
    // Falls back to an SKU derived from the plan id when the plan has no market SKU
    val sku = plan.marketSku.takeIf { it.isNotBlank() } ?: "selvora_${plan.id.replace('-', '_')}"

    // navigationBarsPadding keeps the purchase button above the system navigation bar at the
    // bottom of the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header title and price
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "خرید اشتراک: ${plan.nameFa}",
                style = MaterialTheme.typography.titleMedium,
                color = NitroColors.textPrimary
            )
            Text(
                text = PhoneNormalizer.formatToman(plan.priceToman),
                style = MaterialTheme.typography.titleMedium,
                color = NitroColors.emerald,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // Market card indicator
        NitroCard(
            borderColor = NitroColors.borderStrong,
            backgroundColor = NitroColors.obsidianBg,
            cornerRadius = 16.dp,
            contentPadding = 14.dp
        ) {
            Text(
                text = "پرداخت امن درون‌برنامه‌ای از طریق $marketName",
                style = MaterialTheme.typography.labelLarge,
                color = NitroColors.textPrimary
            )
            Spacer(Modifier.height(6.dp))
            // SpaceBetween puts the label at the start edge and the SKU at the end edge of the
            // card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "شناسه محصول (SKU):",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textMuted
                )
                // The SKU is drawn left-to-right in monospace so its underscores and digits stay
                // in order inside the right-to-left layout. If marketSku is blank or
                // whitespace-only and the plan id is "gold-30", this shows "selvora_gold_30".
                LtrText(
                    text = sku,
                    color = NitroColors.cyan,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    monospace = true
                )
            }
        }

        // Purchase button
        TacticalButton(
            text = "پرداخت امن از طریق $marketName",
            onClick = onLaunchMarketPurchase,
            modifier = Modifier.fillMaxWidth(),
            variant = TacticalButtonVariant.VIOLET,
            enabled = !isBusy,
            loading = isBusy,
            leadingIcon = Icons.Rounded.Bolt,
            minHeight = 48.dp
        )

        // Together with the 12dp Column spacing, this leaves 20dp below the button.
        Spacer(Modifier.height(8.dp))
    }
}
