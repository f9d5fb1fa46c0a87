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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.data.model.PaymentMethodsDto
import ir.selvora.app.data.model.PaymentTargetDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.NitroStatusTone
import ir.selvora.app.ui.components.ScreenHeader
import ir.selvora.app.ui.components.StatusPill
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.components.TacticalTextField
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer

/**
 * One row per plan. anyBusy disables every row while any purchase is in progress, and isBusy puts
 * the spinner only on the row being processed. onSelect is the same callback whether or not the
 * user is logged in, and only the button text changes.
 */
@Composable
private fun CompactPlanRow(
    plan: PlanDto,
    isBusy: Boolean,
    anyBusy: Boolean,
    isLoggedIn: Boolean,
    onSelect: () -> Unit,
) {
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
        // The weight makes the text take the remaining width, so long plan names wrap instead of
        // pushing the button out of the row.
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
        
        // Disabled while any plan is busy, so two purchases cannot start at once.
        TacticalButton(
            text = if (isLoggedIn) "انتخاب پلن" else "ورود",
            onClick = onSelect,
            variant = TacticalButtonVariant.SECONDARY,
            enabled = !anyBusy,
            loading = isBusy,
            height = 40.dp,
        )
    }
}

/**
 * Larger plan card. highlighted swaps the plain border for a gradient border and adds the badge
 * above the name.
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
                // The badge appears only on the highlighted card, so that header is taller than
                // the others.
                if (highlighted) {
                    StatusPill(text = "محبوب‌ترین", tone = NitroStatusTone.Info)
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
                    "تا ${PhoneNormalizer.formatEnglishDigits(plan.maxIps)} آی‌پی فعال",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textMuted,
                )
            }
        }

        // Feature chips
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FeatureChip("ترافیک نامحدود")
            // A plan without notes simply has one fewer chip.
            if (plan.notesFa != null) {
                FeatureChip(plan.notesFa)
            }
            FeatureChip("≤${PhoneNormalizer.formatEnglishDigits(plan.maxIps)} سرور فعال")
        }

        // Same busy rules as the compact row: every card is disabled while one purchase runs, and
        // only the busy one shows loading.
        TacticalButton(
            text       = if (isLoggedIn) "انتخاب و پرداخت" else "ورود برای خرید",
            onClick    = onActivate,
            variant    = TacticalButtonVariant.PRIMARY,
            enabled    = !anyBusy,
            loading    = isBusy,
            modifier   = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun FeatureChip(text: String) {
    // The 999.dp radius is far larger than half the chip height. Compose clamps it, so the chip
    // always renders as a full pill whatever its text length.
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

// ── Checkout Bottom Sheet ────────────────────────────────────────────────────
@Composable
private fun CheckoutBottomSheetContent(
    plan: PlanDto,
    dashboardState: DashboardUiState,
    paymentMethods: PaymentMethodsDto,
    idempotencyKey: String,
    onConfirm: (PaymentTargetDto, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The chosen target survives configuration changes through PaymentTargetDto.Saver. Null means
    // nothing is chosen yet: the target list shows with a cancel button, and no detail panel or
    // confirm button appears.
    var selectedTarget: PaymentTargetDto? by rememberSaveable(stateSaver = PaymentTargetDto.Saver) {
        mutableStateOf(null)
    }
    var proofString by rememberSaveable { mutableStateOf("") }
    // Formatted once and reused in the header subtitle.
    val amount = PhoneNormalizer.formatToman(plan.priceToman)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        ) {
            SheetHeader(
                title = "تایید و پرداخت",
                subtitle = "پلن ${plan.nameFa} - ${amount} تومان",
            )
        }

        // 1. Payment Target Node Selector
        Text(
            text = "مرحلهٔ ۱: مقصد یا درگاه پرداخت مجاز را انتخاب نمایید",
            style = MaterialTheme.typography.labelLarge,
            color = NitroColors.textPrimary,
        )
        
        // This list is rebuilt from paymentMethods on every recomposition. Card-to-card entries
        // always come first, then institution targets in their given order. Every entry added here
        // carries a non-null target, so each row is enabled.
        var targetsList = mutableListOf<Triple<String, String, PaymentTargetDto?>>() // title, subtitle, target

        // Parse card-to-card targets
        paymentMethods.card_to_card.filter { it.isEnabled }.forEach { t ->
            val prefix = if (t.isSelfCard == true) "حساب/کارت شخصی" else "کارت واسط مقصد"
            // isAvailable only picks the capacity line shown under the card. It does not remove
            // the entry, which was already filtered by isEnabled.
            val vName = if (t.isAvailable) "● شنایور کارت" else "● سقف تراکنش مقصد"
            val typeTag = if (t.isSelfCard == true) "(شخصی)" else "(واسط)"
            // The label puts the card type, display name and capacity on separate lines. The row
            // title uses the short type tag.
            val label = "درگاه کارت‌ به ${prefix} $typeTag\n${t.displayName}\nظرفیت: ${vName}"
            val target = PaymentTargetDto(
                id = t.id,
                kind = PaymentTargetDto.KIND_CARD_TO_CARD,
                accountId = t.id,
                institutionId = null,
                label = t.displayName,
            )
            // The target's id and accountId are both set to the card's id.
            targetsList.add(Triple("CARD_TO_CARD: $typeTag", label, target))
        }

        // Parse institutions
        paymentMethods.institutions.filter { it.isActive }.forEach { inst ->
            inst.targets.filter { it.isActive }.forEach { targ ->
                val typeLabel = if (targ.kind == PaymentTargetDto.KIND_CARD_TO_CARD) "پرداخت مستقیم کارت به حساب بانکی" else "لینک واسط امن"
                val label = "لینک پرداخت امن ${inst.displayName}\n$typeLabel"
                val target = PaymentTargetDto(
                    id = targ.id,
                    kind = targ.kind,
                    accountId = targ.accountId,
                    institutionId = targ.institutionId,
                    label = inst.displayName,
                    cardNumber = targ.cardNumber,
                    iban = targ.iban,
                    accountHolder = targ.accountHolder,
                    paymentUrl = targ.paymentUrl,
                    paymentMerchantId = targ.paymentMerchantId,
                )
                // The row title carries the institution's kind, while the label shows the
                // institution's display name.
                targetsList.add(Triple("INSTITUTION: ${inst.kind}", label, target))
            }
        }

        // The list is empty when no card-to-card entry is enabled and no active institution has an
        // active target. An inactive institution hides all of its targets, whatever their own flag
        // says.
        if (targetsList.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(WarningBackgroundModifier)
                    .padding(12.dp),
            ) {
                Text(
                    text = "هیچ مقصد پرداختی یا درگاه فعالی توسط مدیریت ارائه نشده است.",
                    style = MaterialTheme.typography.labelSmall,
                    color = WarningColor,
                )
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                targetsList.forEachIndexed { idx, entry ->
                    val target = entry.third
                    // Picking a row clears the typed code, so a code entered for one target is
                    // never submitted against another.
                    ChannelRow(
                        title = entry.first,
                        subtitle = entry.second,
                        selected = selectedTarget?.id == target?.id && selectedTarget?.kind == target?.kind,
                        enabled = target != null,
                        onClick = {
                            selectedTarget = target
                            proofString = "" // reset
                        },
                    )
                }
            }
        }

        val active = selectedTarget
        // The local val snapshots the state so the branches below work on one non-null value. Only
        // the card-to-card and gateway kinds get a detail panel and a confirm button.
        if (active != null) {
            HorizontalDivider(color = NitroColors.borderSubtle)

            // 2. Details selected target properties (if cards)
            when (active.kind) {
                // Institution targets keep their own kind, so an institution entry whose kind is
                // card-to-card also lands here, with its card, IBAN and holder fields copied
                // across.
                PaymentTargetDto.KIND_CARD_TO_CARD -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(NitroColors.surfaceElevated)
                            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(
                                    "مشخصات نهایی حساب/کارت مقصد",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = NitroColors.blueElectric,
                                )
                                // Falls back to a fixed title when the target has no label.
                                Text(
                                    active.label ?: "کارت مقصد سامانه",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = NitroColors.textPrimary,
                                )
                            }
                            // A missing holder name renders as empty text, so the row layout keeps
                            // its shape.
                            Text(
                                active.accountHolder ?: "",
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.textSecondary,
                            )
                        }

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("شماره کارت مقصد:", style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Null card or IBAN values show a dash rather than an empty
                                    // gap.
                                    Text(active.cardNumber ?: "—", style = MaterialTheme.typography.labelSmall, color = NitroColors.textPrimary)
                                    IconButton(
                                        onClick = {},
                                        modifier = Modifier.size(24.dp),
                                    ) {
                                        Icon(Icons.Default.ContentCopy, "کپی", tint = NitroColors.textMuted, modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("شماره شبا (IBAN) واسط:", style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(active.iban ?: "—", style = MaterialTheme.typography.labelSmall, color = NitroColors.textPrimary)
                                    IconButton(
                                        onClick = {},
                                        modifier = Modifier.size(24.dp),
                                    ) {
                                        Icon(Icons.Default.ContentCopy, "کپی", tint = NitroColors.textMuted, modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                        }
                    }

                    // Proof Reference Input
                    TacticalTextField(
                        value         = proofString,
                        onValueChange = { proofString = PhoneNormalizer.normalizeTrackingCode(it) },
                        label         = "کد پیگیری بانکی / شماره تراکنش واریزی",
                        placeholder   = "حداقل ۴ کاراکتر وارد کنید",
                        isError       = proofString.isNotEmpty() && proofString.length < 4,
                        supportingText = if (proofString.isEmpty())
                            "کپی رسید بانکی پس از واریز ضروری است."
                        else
                            "کد پیگیری شما دریافت شد.",
                        modifier      = Modifier.fillMaxWidth(),
                    )

                    // The confirm button's minimum of 4 characters matches the field's error rule.
                    // The length counts only after normalizeTrackingCode runs on each keystroke.
                    // For example, "12" shows the error and keeps confirm disabled, while "1234"
                    // enables it. An empty field is not flagged as an error, so the sheet does not
                    // open in an error state.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Going back clears both the selection and the code, which returns the
                        // sheet to the target list with the cancel button.
                        TacticalButton(
                            text     = "بازگشت",
                            onClick  = {
                                selectedTarget = null
                                proofString = ""
                            },
                            variant  = TacticalButtonVariant.SECONDARY,
                            modifier = Modifier.weight(1f),
                        )
                        // active is passed as it was captured in this composition, together with
                        // the normalized code.
                        TacticalButton(
                            text     = "ثبت اطلاعات پرداخت",
                            onClick  = { onConfirm(active, proofString) },
                            variant  = TacticalButtonVariant.PRIMARY,
                            enabled  = proofString.length >= 4,
                            modifier = Modifier.weight(1.5f),
                        )
                    }
                }

                // Gateway payments take no user-entered code, so this panel has no input field.
                PaymentTargetDto.KIND_GATEWAY -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(NitroColors.surfaceElevated)
                            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            "حساب امن پرداخت زرین‌پال/آیدی‌پی فعال است.",
                            style = MaterialTheme.typography.labelLarge,
                            color = NitroColors.blueElectric,
                        )
                        Text(
                            "شما با کلیک بر تکمیل فرایند، به درگاه پرداخت زرین‌پال هدایت خواهید شد. دریافت وجه در لحظه انجام شده و نیازی به بررسی دستی مبلغ کارت به کارت وجود ندارد.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = NitroColors.textSecondary,
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Only the selection is cleared here. The code was already reset when this
                        // target was picked, and this branch has no field to fill it.
                        TacticalButton(
                            text     = "بازگشت",
                            onClick  = {
                                selectedTarget = null
                            },
                            variant  = TacticalButtonVariant.SECONDARY,
                            modifier = Modifier.weight(1f),
                        )
                        // The second argument here is a fixed literal rather than a tracking code,
                        // so this button is always enabled once a gateway target is chosen.
                        TacticalButton(
                            text     = "ثبت و هدایت به درگاه",
                            onClick  = { onConfirm(active, "ZARINPAL") },
                            variant  = TacticalButtonVariant.PRIMARY,
                            enabled  = true,
                            modifier = Modifier.weight(1.5f),
                        )
                    }
                }

                else -> {}
            }
        } else {
            // Cancel is shown only while no target is selected. After a choice, the user has to
            // step back first to see it again.
            TacticalButton(
                text     = "انصراف",
                onClick  = onDismiss,
                variant  = TacticalButtonVariant.GHOST,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(32.dp))
    }
}

// ── Market Billing Bottom Sheet ──────────────────────────────────────────────
@Composable
private fun MarketBillingBottomSheetContent(
    plan:     PlanDto,
    isBusy:   Boolean,
    onLaunchMarketPurchase: () -> Unit,
) {
    // Sheet shown for store-billed purchases. It only displays the plan and hands the purchase to
    // onLaunchMarketPurchase.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenHeader(
            title    = stringResource(R.string.market_billing_title),
            subtitle = "هدایت به پرداختی بازار",
            actionLabel  = null,
            actionIcon   = null,
            onActionClick = null,
        )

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
                    StatusPill(text = "انحصاری بازار", tone = NitroStatusTone.Info)
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BulletItem("ادامه خرید با اپلیکیشن کافه‌بازار، مایکت و …")
                    BulletItem("سرویس VPN بلافاصله پس از دریافت رسید پرداخت فعال می‌شود.")
                    BulletItem("تمام درگاه‌های بازار پشتیبانی می‌شوند.")
                }
            }
        }

        // The loading state follows isBusy. The click goes straight to the caller's launch
        // callback.
        TacticalButton(
            text      = stringResource(R.string.launch_market_bill),
            onClick   = onLaunchMarketPurchase,
            variant   = TacticalButtonVariant.PRIMARY,
            loading   = isBusy,
            modifier  = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun BulletItem(text: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The top padding lines the dot up with the first text line, because the row aligns its
        // children to the top. Multi-line text then wraps under the text, not under the dot.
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
