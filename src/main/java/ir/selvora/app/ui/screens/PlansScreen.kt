package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer

/**
 * Renders the account card, the period picker, the paid plan list and the optional trial-code,
 * referral and recent-orders cards. While uiState.checkoutPlan is non-null it also renders a
 * checkout sheet. Every purchase, login and logout action goes out through the callbacks, and this
 * function keeps only the selected period and the trial-code text as local state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(
    uiState: DashboardUiState,
    onOpenCheckout: (PlanDto) -> Unit,
    onDismissCheckout: () -> Unit,
    onCheckCoupon: (String, String) -> Unit,
    onSubmitPurchase: (String, String, String, String) -> Unit,
    onLaunchMarketPurchase: (PlanDto) -> Unit,
    onRedeemTrialCode: (String) -> Unit,
    onLogout: () -> Unit,
    onLoginPrompt: () -> Unit,
) {
    // Captured here because the click handlers below run outside composition and need it to start
    // activities.
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Login is judged only by a non-blank token, not by whether a profile has loaded, so the
    // logged-in cards can appear while profile fields are still null.
    val isLoggedIn = uiState.prefs.token.isNotBlank()
    val subscription = uiState.profile?.subscription
    val plans = uiState.plans
    val paymentMethods = uiState.paymentMethods
    // Defaults to zero when the profile or user has not loaded, and this value is what the
    // checkout sheet receives as the wallet balance.
    val walletBalanceToman = uiState.profile?.user?.walletBalanceToman ?: 0

    // Kept with remember rather than rememberSaveable, so the picker returns to THREE_MONTHS
    // whenever this state is recreated, for example after a configuration change.
    var selectedPeriod by remember { mutableStateOf(BillingPeriod.THREE_MONTHS) }
    var trialCodeInput by remember { mutableStateOf("") }

    // The four ranges cover every duration with no gap and no overlap, and any price of zero or
    // less is dropped from all of them. For example, a 30-day plan falls under ONE_MONTH, a 90-day
    // plan under THREE_MONTHS and a 365-day plan under ONE_YEAR. A plan of 14 days or fewer,
    // including a negative value, lands in SEVEN_DAYS. If no plan is paid at all, the fallback
    // below is also empty and no plan cards are drawn.
    val filtered = when (selectedPeriod) {
        BillingPeriod.SEVEN_DAYS -> plans.filter { it.priceToman > 0 && it.durationDays <= 14 }
        BillingPeriod.ONE_MONTH -> plans.filter { it.priceToman > 0 && it.durationDays in 15..45 }
        BillingPeriod.THREE_MONTHS -> plans.filter { it.priceToman > 0 && it.durationDays in 46..180 }
        BillingPeriod.ONE_YEAR -> plans.filter { it.priceToman > 0 && it.durationDays > 180 }
    }
    // Falls back to every paid plan when the selected period has none
    val paidPlansForPeriod = if (filtered.isEmpty()) plans.filter { it.priceToman > 0 } else filtered

    // Only this Column scrolls. Its spacing adds 12dp between every card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header & Subscription Status Card
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("اشتراک و حساب من", style = MaterialTheme.typography.titleMedium, color = NitroColors.TextPrimary)
            BadgeStatus("ترافیک نامحدود", BadgeTone.EMERALD)
        }

        NitroCard(
            borderColor = if (subscription?.isActive == true) NitroColors.Emerald else NitroColors.BorderSubtle,
            backgroundColor = NitroColors.SurfaceCard,
            cornerRadius = 20.dp,
            contentPadding = 16.dp,
        ) {
            // A logged-out user sees only the login button, so the logout button and build label
            // are shown only when a token exists.
            if (!isLoggedIn) {
                TacticalButton(
                    text = "ورود و دریافت اشتراک تست ۴ ساعته و کیف‌پول",
                    onClick = onLoginPrompt,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    icon = Icons.Rounded.Smartphone,
                )
            } else {
                // Active Subscription row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("وضعیت اشتراک شما:", style = MaterialTheme.typography.labelSmall, color = NitroColors.TextMuted)
                        Spacer(modifier = Modifier.height(4.dp))
                        // The edition is trimmed and lowercased first, so a value with extra
                        // spaces or capitals still counts as direct. The direct check is tested
                        // before isMarketBuild and wins when both apply.
                        val remoteBuild = uiState.remoteConfig.buildEdition.trim().lowercase()
                        val buildLabel = when {
                            remoteBuild == "direct" -> "نسخه مستقیم (APK)"
                            uiState.isMarketBuild -> "نسخه بازار (Cafebazaar/Myket)"
                            else -> "در حال بررسی تنظیمات..."
                        }
                        // Comparing with true covers a null subscription. It also smart-casts
                        // subscription, so the reads below need no null checks.
                        if (subscription?.isActive == true) {
                            Text(
                                text = subscription.plan?.title ?: "اشتراک فعال",
                                style = MaterialTheme.typography.labelLarge,
                                color = NitroColors.TextPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // A missing start or end date is shown as a dash.
                            Text(
                                text = "شروع: ${subscription.startAt ?: "-"} \n پایان: ${subscription.endAt ?: "-"}",
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.TextMuted,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(buildLabel, style = MaterialTheme.typography.labelSmall, color = NitroColors.TextSecondary)
                        } else {
                            Text(
                                text = "حساب کاربری:",
                                style = MaterialTheme.typography.labelLarge,
                                color = NitroColors.TextPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Logged-in user's phone number
                            Text(
                                text = uiState.userPhone.ifBlank { "۰۹۰۰۰۰۰۰۰۰۰" },
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.TextPrimary,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(buildLabel, style = MaterialTheme.typography.labelSmall, color = NitroColors.TextSecondary)
                        }
                    }
                    // Logout is offered whether or not the subscription is active.
                    TacticalButton(
                        text = "خروج",
                        onClick = onLogout,
                        variant = TacticalButtonVariant.GHOST,
                        modifier = Modifier.height(40.dp),
                        icon = Icons.Rounded.Logout,
                    )
                }
            }
        }

        // Period Picker Segments
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NitroColors.SurfaceCard)
                .border(1.dp, NitroColors.BorderSubtle, RoundedCornerShape(14.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Segments appear in the declaration order of BillingPeriod, and each takes an equal
            // share of the row's width.
            BillingPeriod.entries.forEach { period ->
                val isSelected = selectedPeriod == period
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) NitroColors.Violet else NitroColors.SurfaceCard)
                        .clickable { selectedPeriod = period }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = period.titleFa,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSelected) NitroColors.TextPrimary else NitroColors.TextMuted,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Display filtered paid plans list
        paidPlansForPeriod.forEachIndexed { index, plan ->
            val popular = plan.popular || index == 0
            // isPurchasing marks only the card whose purchase is in flight. anyBusy is true for
            // every card while any purchase runs, so the others can see that one is pending.
            val isPurchasing = uiState.purchasingPlanId == plan.id
            val anyBusy = uiState.purchasingPlanId != null
            // Logged-out users are sent to the login prompt instead of checkout, so checkout is
            // opened only when a token is present.
            FeaturedPlanCard(
                plan = plan,
                highlighted = popular,
                isBusy = isPurchasing,
                anyBusy = anyBusy,
                isLoggedIn = isLoggedIn,
                onActivate = {
                    if (isLoggedIn) {
                        onOpenCheckout(plan)
                    } else {
                        onLoginPrompt()
                    }
                },
            )
        }

        // In-App Trial Activation Code Card – only for authenticated users when coupons are allowed
        if (isLoggedIn && uiState.couponsAllowed) {
            NitroCard(
                borderColor = NitroColors.Cyan.copy(alpha = 0.35f),
                backgroundColor = NitroColors.SurfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 14.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(imageVector = Icons.Rounded.CardGiftcard, contentDescription = null, tint = NitroColors.Cyan, modifier = Modifier.size(18.dp))
                    Text(text = "ثبت کد هدیه افزایش تست (مثل DEV48)", style = MaterialTheme.typography.labelLarge, color = NitroColors.TextPrimary)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = trialCodeInput,
                        onValueChange = { trialCodeInput = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("کد شش‌رقمی", style = MaterialTheme.typography.labelSmall) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            focusedTextColor = NitroColors.TextPrimary,
                            unfocusedTextColor = NitroColors.TextPrimary,
                            focusedBorderColor = NitroColors.Cyan,
                            unfocusedBorderColor = NitroColors.BorderStrong,
                            focusedContainerColor = NitroColors.ObsidianBg,
                            unfocusedContainerColor = NitroColors.ObsidianBg,
                        ),
                    )
                    // Enabled only when the input is not blank and no redemption is running, which
                    // blocks double submits. The text is passed exactly as typed, without
                    // trimming, and it is not cleared here after the call.
                    TacticalButton(
                        text = "فعال‌سازی",
                        onClick = { onRedeemTrialCode(trialCodeInput) },
                        variant = TacticalButtonVariant.SECONDARY,
                        isEnabled = !uiState.isRedeemingTrialCode && trialCodeInput.isNotBlank(),
                        isLoading = uiState.isRedeemingTrialCode,
                        minHeight = 50.dp,
                    )
                }
            }
        }

        // Referral Section (only if logged in)
        if (isLoggedIn) {
            val user = uiState.profile?.user
            NitroCard(
                borderColor = NitroColors.Violet.copy(alpha = 0.45f),
                backgroundColor = NitroColors.SurfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 16.dp,
            ) {
                Text("🎁 دعوت از هم‌تیمی (+۷ روز رایگان + ۲۰٪ پورسانت) و کیف‌پول", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = NitroColors.TextPrimary)
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text("موجودی کیف‌پول", style = MaterialTheme.typography.labelSmall, color = NitroColors.TextMuted)
                        // Reads the same wallet field as walletBalanceToman above and likewise
                        // shows zero when the profile or user is missing.
                        Text("${PhoneNormalizer.formatToman(uiState.profile?.user?.walletBalanceToman ?: 0)}", style = MaterialTheme.typography.labelLarge, color = NitroColors.Emerald, fontWeight = FontWeight.Bold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("دوستان دعوت‌شده", style = MaterialTheme.typography.labelSmall, color = NitroColors.TextMuted)
                        // A missing referral count shows as zero. The digits are converted for
                        // display only.
                        Text("${PhoneNormalizer.toPersianDigits(user?.referralsCount?.toString() ?: "0")} نفر", style = MaterialTheme.typography.labelLarge, color = NitroColors.Cyan, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // A null or blank referral URL falls back to a fixed invite link, so the shared
                // text always ends with a link.
                val shareUrl = user?.referralUrl?.ifBlank { "https://invite.example" } ?: "https://invite.example"

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TacticalButton(
                        text = "اشتراک‌گذاری دعوت",
                        onClick = {
                            val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                val shareText = "با DNS اختصاصی سرعت‌نما پینگ بازی‌ها و کنسولت رو پایین بیار و ۲۴ ساعت تست رایگان بگیر:\n$shareUrl"
                                putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                            }
                            runCatching {
                                context.startActivity(android.content.Intent.createChooser(sendIntent, "دعوت از دوستان"))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        variant = TacticalButtonVariant.VIOLET,
                        icon = Icons.Rounded.Share,
                        minHeight = 44.dp,
                    )

                    // A blank bot username from the payment config falls back to a fixed support
                    // username, so the Telegram link is never built with an empty name.
                    val tgUser = paymentMethods.telegramBotUsername.ifBlank { "example_support_bot" }
                    TacticalButton(
                        text = "پشتیبانی تلگرام",
                        onClick = {
                            val tgIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/$tgUser"))
                            runCatching {
                                context.startActivity(tgIntent)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        variant = TacticalButtonVariant.SECONDARY,
                        icon = Icons.AutoMirrored.Rounded.Send,
                        minHeight = 44.dp,
                    )
                }
            }
        }

        // --- RECENT ORDERS & TRACKER SECTION ---
        val orders = uiState.profile?.orders ?: emptyList()
        // The whole orders card is omitted when the profile is missing or has no orders.
        if (orders.isNotEmpty()) {
            NitroCard(
                borderColor = NitroColors.BorderSubtle,
                backgroundColor = NitroColors.SurfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 14.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, contentDescription = null, tint = NitroColors.Cyan, modifier = Modifier.size(18.dp))
                    Text("سوابق فعال‌سازی اخیر", style = MaterialTheme.typography.labelLarge)
                }
                Spacer(modifier = Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first five orders are shown, in the order the profile lists them.
                    // Any status not matched below falls to the awaiting-payment label.
                    orders.take(5).forEach { dto ->
                        val statusPair = when (dto.status) {
                            "paid" -> "پرداخت‌شده" to BadgeTone.EMERALD
                            "waiting_approval" -> "در انتظار تایید" to BadgeTone.AMBER
                            "rejected", "refunded", "failed" -> "ناموفق" to BadgeTone.DANGER
                            else -> "در انتظار پرداخت" to BadgeTone.VIOLET
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(NitroColors.ObsidianBg)
                                .border(1.dp, NitroColors.BorderSubtle, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                LtrText(
                                    text = dto.trackId,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = NitroColors.Cyan,
                                    fontWeight = FontWeight.Bold,
                                    singleLine = true,
                                )
                                Text(
                                    text = "${dto.planId} • ${PhoneNormalizer.formatToman(dto.amountToman)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = NitroColors.TextMuted,
                                )
                            }
                            BadgeStatus(text = statusPair.first, tone = statusPair.second, showIndicator = false)
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
    }

    // Checkout Bottom Sheet Overlay
    uiState.checkoutPlan?.let { plan ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // The sheet sits outside the scrolling Column and depends only on uiState.checkoutPlan.
        // Closing it must go through onDismissCheckout clearing that plan, or the sheet is drawn
        // again on the next recomposition.
        ModalBottomSheet(
            onDismissRequest = onDismissCheckout,
            sheetState = sheetState,
            containerColor = NitroColors.SurfaceCard,
            contentColor = NitroColors.TextPrimary,
        ) {
            // A market build, or a config that forbids external payments, always gets the market
            // billing sheet, whatever payment methods are set. In that sheet, isBusy is true while
            // any plan is being purchased, not only this one.
            if (uiState.isMarketBuild || !uiState.externalPaymentsAllowed) {
                MarketBillingBottomSheetContent(
                    plan = plan,
                    isBusy = uiState.purchasingPlanId != null,
                    onLaunchMarketPurchase = { onLaunchMarketPurchase(plan) },
                )
            } else {
                CheckoutBottomSheetContent(
                    plan = plan,
                    uiState = uiState,
                    paymentMethods = paymentMethods,
                    walletBalanceToman = walletBalanceToman,
                    onCheckCoupon = onCheckCoupon,
                    onSubmitPurchase = onSubmitPurchase,
                )
            }
        }
    }
}
