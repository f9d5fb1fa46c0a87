package ir.selvora.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.PaymentMethodsDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer

/**
 * Checkout sheet for one plan. It picks a payment gateway, applies an optional coupon and collects
 * receipt details for card-to-card, then passes everything to onSubmitPurchase.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CheckoutBottomSheetContent(
    plan: PlanDto,
    uiState: DashboardUiState,
    paymentMethods: PaymentMethodsDto,
    walletBalanceToman: Int,
    onCheckCoupon: (code: String, planId: String) -> Unit,
    onSubmitPurchase: (
        planId: String,
        couponCode: String,
        paymentProvider: String,
        receiptInfo: String
    ) -> Unit
) {
    val context = LocalContext.current
    // These fields are keyed on plan.id, so opening the sheet for another plan starts with an
    // empty coupon, an empty receipt and no error.
    var couponCode by remember(plan.id) { mutableStateOf("") }
    var receiptInfo by remember(plan.id) { mutableStateOf("") }
    var localError by remember(plan.id) { mutableStateOf<String?>(null) }

    val appliedCoupon = uiState.appliedCoupon
    // An applied coupon replaces the list price. For example, a plan at 100,000 with a coupon
    // whose payableAmountToman is 80,000 shows and charges 80,000.
    val payableAmount = if (appliedCoupon != null) appliedCoupon.payableAmountToman else plan.priceToman

    // The list is rebuilt whenever the methods, the balance or the payable amount change.
    // card_to_card is always added first, so the list is never empty.
    val gatewayOptions = remember(paymentMethods, walletBalanceToman, payableAmount) {
        mutableListOf<Pair<String, String>>().apply {
            add("card_to_card" to "کارت‌به‌کارت")
            if (paymentMethods.zarinpalEnabled) add("zarinpal" to "درگاه زرین‌پال")
            if (paymentMethods.zibalEnabled) add("zibal" to "درگاه زیبال")
            // The wallet is offered only when it covers the whole amount and there is something to
            // pay. A balance of 50,000 against a payable 80,000 hides it, and so does a payable of
            // 0.
            if (walletBalanceToman >= payableAmount && payableAmount > 0) {
                add("wallet" to "کیف‌پول (${PhoneNormalizer.formatToman(walletBalanceToman)})")
            }
        }
    }
    var selectedGateway by remember(plan.id) { mutableStateOf("card_to_card") }

    // Adjust selected gateway if options change
    if (gatewayOptions.none { it.first == selectedGateway }) {
        // This writes state during composition, which triggers another pass. It falls back to
        // card_to_card because that option is always first.
        selectedGateway = gatewayOptions.first().first
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Title and Price
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "تکمیل خرید: ${plan.nameFa}",
                color = NitroColors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = PhoneNormalizer.formatToman(payableAmount),
                color = NitroColors.emerald,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        // Coupon Input Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = couponCode,
                onValueChange = { couponCode = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("کد تخفیف دارید؟", color = NitroColors.textMuted, style = MaterialTheme.typography.labelSmall) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = NitroColors.textPrimary,
                    unfocusedTextColor = NitroColors.textPrimary,
                    focusedContainerColor = NitroColors.obsidianBg,
                    unfocusedContainerColor = NitroColors.obsidianBg,
                    focusedBorderColor = NitroColors.cyan,
                    unfocusedBorderColor = NitroColors.borderStrong
                )
            )
            // The code is trimmed before checking. The button stays disabled while a check is
            // running or the field is blank.
            TacticalButton(
                text = "اعمال",
                onClick = {
                    onCheckCoupon(couponCode.trim(), plan.id)
                },
                variant = TacticalButtonVariant.SECONDARY,
                enabled = !uiState.isCouponBusy && couponCode.isNotBlank(),
                isLoading = uiState.isCouponBusy,
                height = 50.dp
            )
        }

        // An applied coupon takes precedence, so a stale couponError is not shown next to it.
        if (uiState.appliedCoupon != null) {
            Text(
                text = "✅ کد ${uiState.appliedCoupon.code} اعمال شد (${PhoneNormalizer.formatToman(uiState.appliedCoupon.discountAmountToman)} تخفیف)",
                color = NitroColors.emerald,
                style = MaterialTheme.typography.labelSmall
            )
        } else if (!uiState.couponError.isNullOrBlank()) {
            Text(
                text = "❌ ${uiState.couponError}",
                color = NitroColors.danger,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // Payment Methods Selection
        Text("روش پرداخت:", color = NitroColors.textSecondary, style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            gatewayOptions.forEach { (id, label) ->
                val isSelected = selectedGateway == id
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) NitroColors.tintViolet else NitroColors.obsidianBg)
                        .border(1.dp, if (isSelected) NitroColors.violet else NitroColors.borderStrong, RoundedCornerShape(12.dp))
                        .clickable {
                            selectedGateway = id
                            // Switching gateway clears the receipt error, because that error only
                            // applies to card-to-card.
                            localError = null
                        }
                        .padding(horizontal = 12.dp, vertical = 9.dp)
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) NitroColors.textPrimary else NitroColors.textSecondary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // Card-to-card details
        if (selectedGateway == "card_to_card" && payableAmount > 0) {
            // This only appears when there is an amount to pay, so a zero payable total never asks
            // for a receipt.
            NitroCard(
                borderColor = NitroColors.amber.copy(alpha = 0.45f),
                containerColor = NitroColors.tintAmber,
                horizontalPadding = 16.dp,
                verticalPadding = 12.dp
            ) {
                // When paymentMethods leaves these blank, the fixed text is shown and copied
                // instead.
                val cardNumber = paymentMethods.cardNumber.ifBlank { "۶۰۳۷-۹۹۷۹-۰۰۰۰-۰۰۰۰" }
                val cardHolder = paymentMethods.cardHolder.ifBlank { "مدیریت نمونه" }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("واریز به کارت: $cardHolder", color = NitroColors.amber, style = MaterialTheme.typography.labelSmall)
                        LtrText(
                            text = cardNumber,
                            color = NitroColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            textStyle = MaterialTheme.typography.titleMedium,
                            singleLine = true
                        )
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(NitroColors.obsidianBg)
                            .clickable {
                                // The safe cast means a missing clipboard service silently skips
                                // the copy.
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                clipboard?.setPrimaryClip(ClipData.newPlainText("NitroCard", cardNumber))
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = "کپی شماره کارت", modifier = Modifier.size(14.dp), tint = NitroColors.cyan)
                        Text("کپی", color = NitroColors.cyan, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = receiptInfo,
                    onValueChange = { receiptInfo = it; localError = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("۴ رقم آخر پیگیری یا شماره واریزی", color = NitroColors.textMuted, style = MaterialTheme.typography.labelSmall) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = NitroColors.textPrimary,
                        unfocusedTextColor = NitroColors.textPrimary,
                        focusedContainerColor = NitroColors.obsidianBg,
                        unfocusedContainerColor = NitroColors.obsidianBg,
                        focusedBorderColor = NitroColors.emerald,
                        unfocusedBorderColor = NitroColors.borderStrong
                    )
                )
            }
        }

        if (!localError.isNullOrBlank()) {
            // The !! holds because the check above already ruled out null.
            Text(localError!!, color = NitroColors.danger, style = MaterialTheme.typography.labelSmall)
        }

        // Only a purchase in flight for this plan disables the button. A pending purchase of
        // another plan does not.
        val purchasing = uiState.purchasingPlanId == plan.id
        // This uses the same condition as needsReceipt below and as the card details block. Keep
        // all three in sync, or the label will disagree with the validation.
        val btnLabel = if (selectedGateway == "card_to_card" && payableAmount > 0) "ثبت فیش و فعال‌سازی" else "پرداخت و فعال‌سازی آنی"

        TacticalButton(
            text = btnLabel,
            onClick = {
                // Card-to-card payments need receipt details before submitting
                val needsReceipt = selectedGateway == "card_to_card" && payableAmount > 0
                if (needsReceipt && receiptInfo.isBlank()) {
                    localError = "لطفاً اطلاعات واریز را وارد کنید."
                } else {
                    localError = null
                    // The coupon is sent only once the coupon state reports it applied; otherwise
                    // an empty string is sent. The receipt text is trimmed and sent whatever
                    // gateway is selected.
                    onSubmitPurchase(
                        plan.id,
                        if (uiState.appliedCoupon != null) couponCode.trim() else "",
                        selectedGateway,
                        receiptInfo.trim()
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            variant = TacticalButtonVariant.VIOLET,
            enabled = !purchasing,
            isLoading = purchasing,
            icon = Icons.Rounded.Bolt,
            height = 48.dp
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
