/*
 * Private composables that draw subscription plan offers in three forms: a compact row, a featured
 * card with feature chips, and the body of a bottom sheet for paying through the market store.
 * Each one takes a PlanDto, formats its price with PhoneNormalizer.formatToman and passes a single
 * click callback to a TacticalButton. None of them holds state: the caller owns the busy and login
 * flags and decides what a click does. FeatureChip and BulletItem are small leaf helpers used by
 * the card and the sheet.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.StatusPill
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.util.PhoneNormalizer

/**
 * The label depends on isLoggedIn, but the same onSelect runs in both cases, so the caller has to
 * tell a login tap from a plan choice.
 */
@Composable
private fun CompactPlanRow(
    plan: PlanDto,
    isBusy: Boolean,
    anyBusy: Boolean,
    isLoggedIn: Boolean,
    onSelect: () -> Unit,
) {
    // Clip comes before background so the fill follows the 20dp corners, and the border reuses
    // that shape. Padding is applied last so the content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(NitroColors.surfaceCard)
            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this column whatever width is left after the button and spacer are
        // measured, so a long plan name wraps instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = plan.nameFa,
                style = MaterialTheme.typography.labelLarge,
                color = NitroColors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "${PhoneNormalizer.formatToman(plan.priceToman)} • ${PhoneNormalizer.toPersianDigits(plan.maxIps.toString())} آی\u200cپی فعال",
                style = MaterialTheme.typography.labelSmall,
                color = NitroColors.textMuted,
            )
        }

        Spacer(Modifier.size(10.dp))
        
        // enabled follows anyBusy while isLoading follows isBusy, so the row being processed shows
        // loading and every other row is disabled until the busy state clears.
        TacticalButton(
            text = if (isLoggedIn) "انتخاب پلن" else "ورود",
            onClick = onSelect,
            variant = TacticalButtonVariant.SECONDARY,
            enabled = !anyBusy,
            isLoading = isBusy,
            height = 40.dp,
        )
    }
}

/**
 * Same flag rules as CompactPlanRow. highlighted changes only the border and adds a pill above the
 * name.
 */
@Composable
private fun FeaturedPlanCard(
    plan: PlanDto,
    highlighted: Boolean,
    isBusy: Boolean,
    anyBusy: Boolean,
    isLoggedIn: Boolean,
    onActivate: () -> Unit,
) {
    // then(...) adds exactly one border: a 1.5dp blue-to-purple gradient when highlighted,
    // otherwise the 1dp subtle border. Both use the 22dp shape used by clip.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(NitroColors.surfaceCard)
            .then(
                if (highlighted)
                    Modifier.border(
                        width = 1.5.dp,
                        brush = Brush.linearGradient(listOf(NitroColors.blueElectric, NitroColors.purpleAccent)),
                        shape = RoundedCornerShape(22.dp),
                    )
                else
                    Modifier.border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(22.dp)),
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The pill is only present when highlighted, so highlighted cards have a taller
                // header than plain ones.
                if (highlighted) {
                    StatusPill(text = "محبوب‌ترین", accentColor = NitroColors.violet)
                }
                Text(plan.nameFa, style = MaterialTheme.typography.titleLarge, color = NitroColors.textPrimary)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "${PhoneNormalizer.formatToman(plan.priceToman)} تومان",
                    style = MaterialTheme.typography.labelLarge,
                    color = NitroColors.blueElectric,
                )
                Text(
                    "تا ${plan.maxIps} آی‌پی فعال",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textMuted,
                )
            }
        }

        // Feature chips
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FeatureChip("ترافیک نامحدود")
            // Only the first entry of featuresFa is shown. An empty list leaves just the two fixed
            // chips.
            if (plan.featuresFa.isNotEmpty()) {
                FeatureChip(plan.featuresFa.first())
            }
            FeatureChip("≤${plan.maxIps} سرور فعال")
        }

        // Uses the same enabled and loading rule as the compact row, stretched to full width.
        TacticalButton(
            text       = if (isLoggedIn) "انتخاب و پرداخت" else "ورود برای خرید",
            onClick    = onActivate,
            variant    = TacticalButtonVariant.VIOLET,
            enabled    = !anyBusy,
            isLoading  = isBusy,
            modifier   = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A 999dp corner radius is larger than half of any chip height, so the ends are always fully
 * rounded.
 */
@Composable
private fun FeatureChip(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(NitroColors.surfaceElevated)
            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = NitroColors.blueElectric)
    }
}

// ── Market Billing Bottom Sheet ──────────────────────────────────────────────
@Composable
private fun MarketBillingBottomSheetContent(
    plan:     PlanDto,
    isBusy:   Boolean,
    onLaunchMarketPurchase: () -> Unit,
) {
    // Every piece of text here is fixed except the plan name and price. onLaunchMarketPurchase is
    // passed straight to the button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text     = "خرید اشتراک از بازار",
            style    = MaterialTheme.typography.titleMedium,
            color    = NitroColors.textPrimary,
        )
        Text("هدایت به پرداختی بازار", style = MaterialTheme.typography.labelSmall, color = NitroColors.textSecondary)

        // The summary box has a border but no background, so it shows whatever surface the sheet
        // has behind it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(plan.nameFa, style = MaterialTheme.typography.labelLarge, color = NitroColors.textPrimary)
                        Text("${PhoneNormalizer.formatToman(plan.priceToman)} تومان",
                            color = NitroColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The pill is always shown here, whatever the plan's highlight state, unlike
                    // FeaturedPlanCard.
                    StatusPill(text = "انحصاری بازار", accentColor = NitroColors.violet)
                }

                // These bullets are fixed text and do not change from plan to plan.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BulletItem("ادامه خرید با اپلیکیشن کافه‌بازار، مایکت و …")
                    BulletItem("سرویس VPN بلافاصله پس از دریافت رسید پرداخت فعال می‌شود.")
                    BulletItem("تمام درگاه‌های بازار پشتیبانی می‌شوند.")
                }
            }
        }

        // This button receives only isBusy for its loading state and sets no enabled flag, so its
        // enabled state is whatever TacticalButton uses by default.
        TacticalButton(
            text      = "پرداخت از طریق بازار",
            onClick   = onLaunchMarketPurchase,
            variant   = TacticalButtonVariant.VIOLET,
            isLoading = isBusy,
            modifier  = Modifier.fillMaxWidth(),
        )

        // spacedBy(14.dp) also places a gap before this spacer, which leaves 22dp below the button
        // before the column's 16dp bottom padding.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Top alignment plus a 6dp top offset on the 5dp dot keeps the dot beside the first line when the
 * text wraps to more lines.
 */
@Composable
private fun BulletItem(text: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(NitroColors.blueElectric),
        )
        Text(text, style = MaterialTheme.typography.bodySmall, color = NitroColors.textSecondary)
    }
}
