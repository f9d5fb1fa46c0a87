/*
 * Renders the plans and account screen, plus the checkout sheet for whichever plan the state marks
 * as being checked out. PlansScreen reads one DashboardUiState and sends every user action back
 * through its callbacks. It never mutates shared state itself; it keeps only the period tab, typed
 * text and the chosen gateway as local Compose state. A plan card's button either asks for login
 * or opens checkout, which the caller signals by setting checkoutPlan. That value then picks one
 * of two sheet bodies: store billing, or a gateway picker with coupon and receipt fields.
 * FeaturedPlanCard draws each plan, and PlansScreenContent is a separate status block with a
 * progress bar for a subscription.
 */
package ir.selvora.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.data.model.PaymentMethodsDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.data.model.SubscriptionDto
import ir.selvora.app.data.model.UserProfileResponse
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the whole screen from uiState on every recomposition. Only the selected billing period
 * and the trial-code text survive recomposition locally; everything else comes from uiState, so
 * the caller's state holder must change uiState for anything to move. Six of the nine callbacks
 * are passed straight to buttons or to the sheet: onOpenCheckout, onDismissCheckout,
 * onCheckCoupon, onSubmitPurchase, onLaunchMarketPurchase and onRedeemTrialCode. The other three,
 * onLogout, onLoginPrompt and onLogout again from the account card, are wired to buttons directly.
 * The sheet composes after the scrolling Column, so it overlays the list when open.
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
    // Held for the share chooser and the link intent below, which start activities from click
    // handlers.
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Being logged in means only that a non-blank token is stored in prefs; the profile may still
    // be null, so every profile read below is null-safe.
    val isLoggedIn = uiState.prefs.token.isNotBlank()
    val subscription = uiState.profile?.subscription
    val plans = uiState.plans
    val paymentMethods = uiState.paymentMethods
    // A missing profile or user counts as a zero balance, so the wallet gateway can never be
    // offered for a paid amount until the profile arrives.
    val walletBalanceToman = uiState.profile?.user?.walletBalanceToman ?: 0

    // Starts on the three-month tab. remember without keys keeps the tab for as long as this
    // composable stays in the tree.
    var selectedPeriod by remember { mutableStateOf(BillingPeriod.THREE_MONTHS) }
    // Text for the trial gift code. It is sent as typed and is not cleared here after a redeem.
    var trialCodeInput by remember { mutableStateOf("") }

    // Splits paid plans into four duration bands that together cover every integer day count with
    // no gap or overlap: up to 14, 15 to 45, 46 to 180, and above 180. Plans with a price of zero
    // or less appear in no band.
    val filtered = when (selectedPeriod) {
        // A 14-day plan lands here, a 15-day plan under one month, a 90-day plan under three
        // months and a 365-day plan under one year.
        BillingPeriod.SEVEN_DAYS -> plans.filter { it.priceToman > 0 && it.durationDays <= 14 }
        BillingPeriod.ONE_MONTH -> plans.filter { it.priceToman > 0 && it.durationDays in 15..45 }
        BillingPeriod.THREE_MONTHS -> plans.filter { it.priceToman > 0 && it.durationDays in 46..180 }
        BillingPeriod.ONE_YEAR -> plans.filter { it.priceToman > 0 && it.durationDays > 180 }
    }
    // Falls back to every paid plan when the selected period has none
    val paidPlansForPeriod = if (filtered.isEmpty()) plans.filter { it.priceToman > 0 } else filtered

    // The screen scrolls as one column. Because of verticalScroll, children must not ask for
    // infinite height, such as a fillMaxSize or a lazy list placed inside.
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
            Text("اشتراک و حساب من", style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
            BadgeStatus("ترافیک نامحدود", BadgeTone.EMERALD)
        }

        // The card border turns emerald only when the profile reports an active subscription; a
        // guest or an expired account gets the subtle border.
        NitroCard(
            borderColor = if (subscription?.isActive == true) NitroColors.emerald else NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 20.dp,
            contentPadding = 16.dp,
        ) {
            // Guests see only the login button in this card, so the subscription and phone rows
            // below are never drawn without a token.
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
                        Text("وضعیت اشتراک شما:", style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                        Spacer(modifier = Modifier.height(4.dp))
                        // The channel is trimmed and lowercased before matching, so " Direct " and
                        // "DIRECT" both count as the direct build.
                        val channel = uiState.paymentMethods.channel.trim().lowercase()
                        // The order of the cases matters: a "direct" channel wins even when
                        // isMarketBuild is true. When neither applies, a pending-settings label
                        // shows.
                        val buildLabel = when {
                            channel == "direct" -> "نسخه مستقیم (APK)"
                            uiState.isMarketBuild -> "نسخه بازار (Cafebazaar/Myket)"
                            else -> "در حال بررسی تنظیمات..."
                        }
                        // subscription is smart-cast to non-null inside this branch, so
                        // planNameFa, startsAt and expiresAt can be read without null checks.
                        if (subscription?.isActive == true) {
                            Text(
                                text = subscription.planNameFa.ifBlank { "اشتراک فعال" },
                                style = MaterialTheme.typography.labelLarge,
                                color = NitroColors.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Start and end are epoch seconds, shown as local date and time; a missing one is shown as a dash.
                            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                            // Locale.US keeps the digits Western whatever the device language is.
                            // Zero or a negative value gives "-" rather than a date at the epoch.
                            fun dateOf(seconds: Long) = seconds.takeIf { it > 0 }?.let { dateFormat.format(Date(it * 1000)) } ?: "-"
                            Text(
                                text = "شروع: ${dateOf(subscription.startsAt)} \n پایان: ${dateOf(subscription.expiresAt)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.textMuted,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(buildLabel, style = MaterialTheme.typography.labelSmall, color = NitroColors.textSecondary)
                        } else {
                            Text(
                                text = "حساب کاربری:",
                                style = MaterialTheme.typography.labelLarge,
                                color = NitroColors.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Logged-in user's phone number
                            Text(
                                text = uiState.prefs.phone.ifBlank { "۰۹۰۰۰۰۰۰۰۰۰" },
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.textPrimary,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(buildLabel, style = MaterialTheme.typography.labelSmall, color = NitroColors.textSecondary)
                        }
                    }
                    // The logout button sits beside either branch, so any logged-in user can log
                    // out whether or not a subscription is active.
                    TacticalButton(
                        text = "خروج",
                        onClick = onLogout,
                        variant = TacticalButtonVariant.SECONDARY,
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
                .background(NitroColors.surfaceCard)
                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // One segment is drawn per BillingPeriod entry, in declaration order. Each gets equal
            // weight, so adding an entry narrows every tab.
            BillingPeriod.entries.forEach { period ->
                val isSelected = selectedPeriod == period
                // Tapping a segment only changes selectedPeriod. That value is read directly
                // during composition, so the plan list below is re-filtered on the next
                // recomposition without any callback.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) NitroColors.violet else NitroColors.surfaceCard)
                        .clickable { selectedPeriod = period }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = period.titleFa,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSelected) NitroColors.textPrimary else NitroColors.textMuted,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Display filtered paid plans list
        paidPlansForPeriod.forEachIndexed { index, plan ->
            val popular = plan.popular || index == 0
            // Only the card whose id matches purchasingPlanId shows a spinner.
            val isPurchasing = uiState.purchasingPlanId == plan.id
            // Any purchase in progress disables the buttons on every card, so a second purchase
            // cannot start while one is pending.
            val anyBusy = uiState.purchasingPlanId != null
            // The first card in the list is always highlighted, as well as any plan flagged
            // popular. In the fallback list of all paid plans, that means the first paid plan
            // overall.
            FeaturedPlanCard(
                plan = plan,
                highlighted = popular,
                isBusy = isPurchasing,
                anyBusy = anyBusy,
                isLoggedIn = isLoggedIn,
                onActivate = {
                    if (isLoggedIn) {
                        // Opening checkout is left to the caller; the sheet appears only once
                        // uiState.checkoutPlan becomes non-null.
                        onOpenCheckout(plan)
                    } else {
                        onLoginPrompt()
                    }
                },
            )
        }

        // In-App Trial Activation Code Card – only for authenticated users when coupons are allowed
        if (isLoggedIn && uiState.couponsAllowed) {
            // Shown only when both a token exists and the state allows coupons; otherwise the
            // redeem field is never composed.
            NitroCard(
                borderColor = NitroColors.cyan.copy(alpha = 0.35f),
                containerColor = NitroColors.surfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 14.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(imageVector = Icons.Rounded.CardGiftcard, contentDescription = null, tint = NitroColors.cyan, modifier = Modifier.size(18.dp))
                    Text(text = "ثبت کد هدیه افزایش تست (مثل DEV48)", style = MaterialTheme.typography.labelLarge, color = NitroColors.textPrimary)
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
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = NitroColors.textPrimary,
                            unfocusedTextColor = NitroColors.textPrimary,
                            focusedBorderColor = NitroColors.cyan,
                            unfocusedBorderColor = NitroColors.borderStrong,
                            focusedContainerColor = NitroColors.obsidianBg,
                            unfocusedContainerColor = NitroColors.obsidianBg,
                        ),
                    )
                    // Disabled while a redeem is running or while the field is blank or
                    // whitespace-only. The raw, untrimmed input is passed, so any trimming is up
                    // to the callback.
                    TacticalButton(
                        text = "فعال‌سازی",
                        onClick = { onRedeemTrialCode(trialCodeInput) },
                        variant = TacticalButtonVariant.SECONDARY,
                        enabled = !uiState.isRedeemingTrialCode && trialCodeInput.isNotBlank(),
                        isLoading = uiState.isRedeemingTrialCode,
                        height = 50.dp,
                    )
                }
            }
        }

        // Referral Section (only if logged in)
        if (isLoggedIn) {
            // May be null even though isLoggedIn is true, because login is judged by the token and
            // not by a loaded profile. Every field read on it below falls back.
            val user = uiState.profile?.user
            NitroCard(
                borderColor = NitroColors.violet.copy(alpha = 0.45f),
                containerColor = NitroColors.surfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 16.dp,
            ) {
                Text("🎁 دعوت از هم‌تیمی (+۷ روز رایگان + ۲۰٪ پورسانت) و کیف‌پول", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = NitroColors.textPrimary)
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text("موجودی کیف‌پول", style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                        // Reads the balance again, with the same zero fallback as
                        // walletBalanceToman above.
                        Text(PhoneNormalizer.formatToman(uiState.profile?.user?.walletBalanceToman ?: 0), style = MaterialTheme.typography.labelLarge, color = NitroColors.emerald, fontWeight = FontWeight.Bold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("دوستان دعوت‌شده", style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                        // A null count shows as zero. The number is converted to Persian digits
                        // before the suffix is added, so 3 referrals show as ۳.
                        Text("${PhoneNormalizer.toPersianDigits(user?.referralsCount?.toString() ?: "0")} نفر", style = MaterialTheme.typography.labelLarge, color = NitroColors.cyan, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // The fallback URL is used both when the user has no referral URL and when the URL
                // is blank.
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
                                // Plain-text type lets any app that accepts shared text appear in
                                // the chooser.
                                type = "text/plain"
                                val shareText = "با DNS اختصاصی سرعت‌نما پینگ بازی‌ها و کنسولت رو پایین بیار و ۲۴ ساعت تست رایگان بگیر:\n$shareUrl"
                                putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                            }
                            runCatching {
                                // createChooser forces the system picker even if the user set a
                                // default share app. runCatching drops any exception from
                                // startActivity, such as no activity handling the intent, so the
                                // tap then does nothing.
                                context.startActivity(android.content.Intent.createChooser(sendIntent, "دعوت از دوستان"))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        variant = TacticalButtonVariant.VIOLET,
                        icon = Icons.Rounded.Share,
                        height = 44.dp,
                    )

                    // A blank bot username falls back to the fixed name, so the link always has a
                    // path segment.
                    val tgUser = paymentMethods.telegramBotUsername.ifBlank { "example_support_bot" }
                    TacticalButton(
                        text = "پشتیبانی تلگرام",
                        onClick = {
                            val tgIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/$tgUser"))
                            runCatching {
                                // Opens the t.me link with ACTION_VIEW, so the Telegram app or a
                                // browser may handle it. As above, a failed start is swallowed.
                                context.startActivity(tgIntent)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        variant = TacticalButtonVariant.SECONDARY,
                        icon = Icons.AutoMirrored.Rounded.Send,
                        height = 44.dp,
                    )
                }
            }
        }

        // --- RECENT ORDERS & TRACKER SECTION ---
        val orders = uiState.profile?.orders ?: emptyList()
        // A null profile or an empty order list hides the whole history card rather than showing
        // an empty one.
        if (orders.isNotEmpty()) {
            NitroCard(
                borderColor = NitroColors.borderSubtle,
                containerColor = NitroColors.surfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 14.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, contentDescription = null, tint = NitroColors.cyan, modifier = Modifier.size(18.dp))
                    Text("سوابق فعال‌سازی اخیر", style = MaterialTheme.typography.labelLarge)
                }
                Spacer(modifier = Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows at most the first five orders in the order the profile lists them. No
                    // sorting happens here.
                    orders.take(5).forEach { dto ->
                        val statusPair = when (dto.status) {
                            "paid" -> "پرداخت‌شده" to BadgeTone.EMERALD
                            "waiting_approval" -> "در انتظار تایید" to BadgeTone.AMBER
                            "rejected", "refunded", "failed" -> "ناموفق" to BadgeTone.DANGER
                            else -> "در انتظار پرداخت" to BadgeTone.VIOLET
                        }
                        // Status strings are matched exactly. Any value not listed, for example
                        // "pending", an empty string or a differently cased "Paid", falls into the
                        // violet awaiting-payment badge.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(NitroColors.obsidianBg)
                                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Drawn left to right in a single line so a mixed letter and digit
                                // tracking id keeps its order inside the right-to-left layout.
                                LtrText(
                                    text = dto.trackId,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = NitroColors.cyan,
                                    fontWeight = FontWeight.Bold,
                                    singleLine = true,
                                )
                                // Shows the raw plan id, not a localized plan name, followed by
                                // the formatted amount.
                                Text(
                                    text = "${dto.planId} • ${PhoneNormalizer.formatToman(dto.amountToman)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = NitroColors.textMuted,
                                )
                            }
                            // The dot is hidden, so only the text and tone of the badge tell the
                            // statuses apart.
                            BadgeStatus(text = statusPair.first, tone = statusPair.second, showDot = false)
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
        // Composed only while uiState.checkoutPlan is non-null. skipPartiallyExpanded opens the
        // sheet fully. Dismissing it only calls onDismissCheckout; the sheet stays until the
        // caller clears checkoutPlan.
        ModalBottomSheet(
            onDismissRequest = onDismissCheckout,
            sheetState = sheetState,
            containerColor = NitroColors.surfaceCard,
            contentColor = NitroColors.textPrimary,
        ) {
            // Store billing is used for market builds and also for any build where external
            // payments are not allowed. The gateway checkout is reached only when both conditions
            // are false.
            if (uiState.isMarketBuild || !uiState.externalPaymentsAllowed) {
                // Busy here means any plan is purchasing, not just this one, matching how the plan
                // cards disable themselves.
                MarketBillingBottomSheetContent(
                    plan = plan,
                    isBusy = uiState.purchasingPlanId != null,
                    onLaunchMarketPurchase = { onLaunchMarketPurchase(plan) },
                )
            } else {
                // Receives the screen's wallet balance, which already defaults to zero, so the
                // wallet gateway stays hidden until a profile is loaded.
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

// Market billing bottom sheet content: the plan summary, the store card and the purchase button.
@Composable
private fun MarketBillingBottomSheetContent(
    plan: PlanDto,
    isBusy: Boolean,
    onLaunchMarketPurchase: () -> Unit
) {
    // The store name is fixed in the UI text and does not follow the build channel.
    val marketName = "کافه‌بازار"
    // Falls back to an SKU derived from the plan id when the plan has no market SKU
    val sku = plan.marketSku.takeIf { it.isNotBlank() } ?: "selvora_${plan.id.replace('-', '_')}"

    // navigationBarsPadding keeps the button above the system navigation bar, since the sheet is
    // drawn edge to edge.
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
            // Shows the plan's list price; coupons play no part in this store sheet.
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
            containerColor = NitroColors.obsidianBg,
            cornerRadius = 16.dp,
            contentPadding = 14.dp
        ) {
            Text(
                text = "پرداخت امن درون‌برنامه‌ای از طریق $marketName",
                style = MaterialTheme.typography.labelLarge,
                color = NitroColors.textPrimary
            )
            Spacer(Modifier.height(6.dp))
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
            isLoading = isBusy,
            icon = Icons.Rounded.Bolt,
            height = 48.dp
        )

        Spacer(Modifier.height(8.dp))
    }
}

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
    // These three states are keyed on plan.id, so opening checkout for a different plan starts
    // with an empty coupon, an empty receipt and no error, while recompositions for the same plan
    // keep them.
    var couponCode by remember(plan.id) { mutableStateOf("") }
    var receiptInfo by remember(plan.id) { mutableStateOf("") }
    var localError by remember(plan.id) { mutableStateOf<String?>(null) }

    val appliedCoupon = uiState.appliedCoupon
    // The applied coupon comes from uiState and is not keyed to this plan, so whatever coupon the
    // state holds sets the price. Example: a price of 150,000 with a coupon payable amount of
    // 120,000 shows and charges 120,000.
    val payableAmount = if (appliedCoupon != null) appliedCoupon.payableAmountToman else plan.priceToman

    // The list is rebuilt only when the payment flags, the balance or the payable amount change.
    // Card-to-card is always added first, so the list is never empty.
    val gatewayOptions = remember(paymentMethods, walletBalanceToman, payableAmount) {
        mutableListOf<Pair<String, String>>().apply {
            add("card_to_card" to "کارت‌به‌کارت")
            if (paymentMethods.zarinpalEnabled) add("zarinpal" to "درگاه زرین‌پال")
            if (paymentMethods.zibalEnabled) add("zibal" to "درگاه زیبال")
            // The wallet is offered only when it covers the whole payable amount and that amount
            // is above zero. A balance of 100,000 against 120,000 payable hides it, and a fully
            // discounted amount of 0 hides it too.
            if (walletBalanceToman >= payableAmount && payableAmount > 0) {
                add("wallet" to "کیف‌پول (${PhoneNormalizer.formatToman(walletBalanceToman)})")
            }
        }
    }
    // Defaults to card-to-card for each plan, matching the first entry in gatewayOptions.
    var selectedGateway by remember(plan.id) { mutableStateOf("card_to_card") }

    // Adjust selected gateway if options change
    if (gatewayOptions.none { it.first == selectedGateway }) {
        // If the chosen gateway drops out, for example wallet after a coupon is removed and the
        // payable amount rises above the balance, the choice moves back to the first option, which
        // is always card-to-card. first() cannot throw because the list always holds that entry.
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
            // Shows the payable amount, so the heading price drops as soon as the state reports an
            // applied coupon.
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
            // Sends the trimmed code with this plan's id. The button is disabled while a check is
            // running or while the field is blank, and the result comes back only through uiState.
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

        // An applied coupon's success line takes precedence; the error line shows only when no
        // coupon is applied and the error is not null or blank.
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
        // FlowRow wraps the chips onto new lines when the labels, including the wallet label with
        // its balance, do not fit one row.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            gatewayOptions.forEach { (id, label) ->
                val isSelected = selectedGateway == id
                // Chips are drawn in the list order built above, so card-to-card is always
                // leftmost in the flow.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) NitroColors.tintViolet else NitroColors.obsidianBg)
                        .border(1.dp, if (isSelected) NitroColors.violet else NitroColors.borderStrong, RoundedCornerShape(12.dp))
                        .clickable {
                            // Changing the gateway also clears any receipt error, since that error
                            // applies only to card-to-card.
                            selectedGateway = id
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
            // Shown only for card-to-card with a positive amount. When a coupon brings the amount
            // to zero, the card block and the receipt field disappear, and the button label
            // switches to the instant one.
            NitroCard(
                borderColor = NitroColors.amber.copy(alpha = 0.45f),
                containerColor = NitroColors.tintAmber,
                horizontalPadding = 16.dp,
                verticalPadding = 12.dp
            ) {
                // Blank card details from the server fall back to the fixed values, and the copy
                // button copies whatever number is shown.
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
                            style = MaterialTheme.typography.titleMedium,
                            singleLine = true
                        )
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(NitroColors.obsidianBg)
                            .clickable {
                                // The safe cast yields null if the service is not a
                                // ClipboardManager, and the copy is then skipped without error.
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                // Only the card number goes on the clipboard; the holder name is
                                // not copied.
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
                // Editing the receipt clears the missing-receipt error straight away.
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

        // The !! below is sound because this branch runs only when localError is neither null nor
        // blank.
        if (!localError.isNullOrBlank()) {
            Text(localError!!, color = NitroColors.danger, style = MaterialTheme.typography.labelSmall)
        }

        // Unlike the store sheet, the button here is disabled and spins only when this very plan
        // is purchasing.
        val purchasing = uiState.purchasingPlanId == plan.id
        // Uses the same condition as the card block above, so the label always matches whether a
        // receipt field is on screen.
        val btnLabel = if (selectedGateway == "card_to_card" && payableAmount > 0) "ثبت فیش و فعال‌سازی" else "پرداخت و فعال‌سازی آنی"

        TacticalButton(
            text = btnLabel,
            onClick = {
                // Card-to-card payments need receipt details before submitting
                val needsReceipt = selectedGateway == "card_to_card" && payableAmount > 0
                if (needsReceipt && receiptInfo.isBlank()) {
                    // Only a blank receipt is rejected here; any non-blank text, even one
                    // character, passes. No callback runs on this path.
                    localError = "لطفاً اطلاعات واریز را وارد کنید."
                } else {
                    localError = null
                    // The coupon code goes out only when the state reports an applied coupon;
                    // otherwise an empty string is sent even if text was typed. The receipt is
                    // sent trimmed for every gateway, and for gateways other than card-to-card it
                    // is normally empty.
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
    // Highlighted cards get the elevated surface and a violet border; others use the plain card
    // colors.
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
            // Weight 1 lets a long plan name take the remaining width so the badge beside it is
            // not pushed off the row.
            Text(
                plan.nameFa,
                modifier   = Modifier.weight(1f),
                color      = NitroColors.textPrimary,
                style      = MaterialTheme.typography.titleMedium,
            )
            // A blank badge text draws no badge. A highlighted card uses violet for it and any
            // other card uses emerald.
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
            // The IP count is turned into Persian digits before the label is added, so 2 becomes
            // ۲.
            BadgeStatus(PhoneNormalizer.toPersianDigits(plan.maxIps.toString()) + " IP همزمان", BadgeTone.EMERALD)
        }

        // At most three features are shown and any others are dropped. An empty list also skips
        // the spacer, so the card stays compact.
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
        // The button is disabled whenever any plan is purchasing, but only the busy card spins.
        // Guests see the login-and-activate label, and the caller's onActivate decides whether
        // that means login or checkout.
        TacticalButton(
            text        = if (isLoggedIn) "تمدید یا ارتقای فوری اشتراک" else "ورود و فعال\u200cسازی",
            onClick     = onActivate,
            modifier    = Modifier.fillMaxWidth(),
            variant     = TacticalButtonVariant.VIOLET,
            enabled     = !anyBusy,
            isLoading   = isBusy,
            icon        = Icons.Rounded.Bolt,
            height      = 46.dp,
        )
    }
}

/**
 * Sends the coupon text exactly as stored, without trimming, together with the plan id, through a
 * callback that accepts nullable strings.
 */
private fun onCheckCouponClick(
    plan: PlanDto,
    couponCode: MutableState<String>,
    onCheckCoupon: (String?, String?) -> Unit
) {
    onCheckCoupon(couponCode.value, plan.id)
}

/**
 * Validates and submits a purchase using MutableState holders rather than plain values, so writing
 * localError here updates any composable that reads that same state.
 */
private fun onSubmitClick(
    plan: PlanDto,
    uiState: DashboardUiState,
    couponCode: MutableState<String>,
    payableAmount: Int,
    selectedGateway: MutableState<String>,
    receiptInfo: MutableState<String>,
    localError: MutableState<String?>,
    onSubmitPurchase: (String, String?, String, String?) -> Unit
) {
    // The receipt is trimmed before both the length check and the submit, so surrounding spaces do
    // not count toward the minimum.
    val method = selectedGateway.value
    val receiptText = receiptInfo.value.trim()
    // A paid card-to-card transfer needs a tracking number or the card's last 4 digits
    if (method == "card_to_card" && payableAmount > 0 && receiptText.length < 4) {
        // A paid card-to-card order with a trimmed receipt shorter than four characters stops
        // here. For example, " 12 " trims to "12", has length 2, sets this message and returns
        // without calling onSubmitPurchase.
        localError.value = "لطفاً شماره پیگیری یا ۴ رقم آخر کارت واریزی را وارد کنید (حداقل ۴ کاراکتر)"
        return
    }
    // The applied coupon's own code is preferred over the typed text; with no applied coupon, a
    // blank typed code becomes null. A blank receipt is also sent as null rather than as an empty
    // string.
    onSubmitPurchase(
        plan.id,
        uiState.appliedCoupon?.code ?: couponCode.value.trim().ifBlank { null },
        method,
        receiptText.ifBlank { null }
    )
}

/**
 * Status block meant to sit inside a Column: a role line, the phone and logout for logged-in
 * users, then a login button or a progress bar with a subtitle. All values come in as parameters,
 * and it keeps no state of its own.
 */
@Composable
internal fun ColumnScope.PlansScreenContent(
    isLoggedIn: Boolean,
    onLoginPrompt: () -> Unit,
    sub: SubscriptionDto?,
    profile: UserProfileResponse?,
    uiState: DashboardUiState,
    onLogout: () -> Unit
) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Three cases in order: no token gives the guest label, an active
                        // subscription gives its plan name or a fallback name, and anything else,
                        // including a logged-in user with a null subscription, gives the expired
                        // text.
                        val role = when {
                            !isLoggedIn -> "حالت مهمان (غیرعضو)"
                            sub?.isActive == true -> "اشتراک فعال: ${sub.planNameFa.ifBlank { "پینگ‌راه" }}"
                            else -> "اشتراک شما منقضی شده است"
                        }
                        Text(role, style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
                        if (isLoggedIn) {
                            Spacer(Modifier.height(3.dp))
                            // Prefers the profile phone when it is non-blank and otherwise shows
                            // the phone stored in prefs.
                            LtrText(profile?.user?.phone?.takeIf { it.isNotBlank() } ?: uiState.prefs.phone, color = NitroColors.cyan, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, monospace = true)
                        }
                    }
                    if (isLoggedIn) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (sub?.isActive == true) {
                                // The mascot image appears only for an active subscription, to the
                                // left of the logout button.
                                Image(painter = painterResource(id = R.drawable.mascot_victory), contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Fit)
                            }
                            TextButton(onClick = onLogout) {
                                Text("خروج", style = MaterialTheme.typography.labelLarge, color = NitroColors.textSecondary)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // A logged-in user whose subscription is null gets neither the login button nor
                // the progress bar, only the spacer above.
                if (!isLoggedIn) {
                    TacticalButton(text = "ورود با شماره موبایل (۲۴ ساعت تست رایگان)", onClick = onLoginPrompt, modifier = Modifier.fillMaxWidth(), variant = TacticalButtonVariant.VIOLET, height = 46.dp)
                } else if (sub != null) {
                    // The plan length is guessed from substrings of planId, checked in this order,
                    // so the first match wins. An id such as "gold_3m" gives 90; an id with no
                    // known marker gives 1, which switches to the hour-based ratio below.
                    val planTotalUnits = when {
                        sub.planId.contains("1y") -> 365f
                        sub.planId.contains("3m") -> 90f
                        sub.planId.contains("1m") -> 30f
                        sub.planId.contains("7d") -> 7f
                        else -> 1f
                    }
                    // An inactive subscription gives zero width. An active one is clamped to the
                    // range 0.08 to 1, so a nearly used-up plan still shows a sliver and an
                    // overrun never overflows. Example: 45 of 90 days gives 0.5, 2 of 90 days
                    // gives 0.022 and is raised to 0.08, and 6 hours on a one-unit plan gives
                    // 0.25.
                    val currentProgress = if (!sub.isActive) 0f else {
                        if (planTotalUnits <= 1f) { // Single-day plans are measured in hours
                            (sub.remainingHours / 24f).coerceIn(0.08f, 1f)
                        } else {
                            (sub.remainingDays / planTotalUnits).coerceIn(0.08f, 1f)
                        }
                    }
                    // The outer track always spans the full width; only the inner bar's fraction
                    // changes, and it turns red when the subscription is inactive.
                    Box(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(NitroColors.obsidianBg), contentAlignment = Alignment.TopStart) {
                        Box(modifier = Modifier.fillMaxWidth(currentProgress).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(if (sub.isActive) NitroColors.emerald else NitroColors.danger))
                    }
                    Spacer(Modifier.height(10.dp))
                    // Active plans with 48 or fewer hours left show hours, and longer ones show
                    // days. For example, 30 remaining hours shows the hour text even if
                    // remainingDays is 1. Both forms add the IP count in Persian digits.
                    val subtitle = if (sub.isActive) {
                        if (sub.remainingHours <= 48) {
                            val hStr = PhoneNormalizer.toPersianDigits(sub.remainingHours.toString())
                            val ipStr = PhoneNormalizer.toPersianDigits(sub.maxIps.toString())
                            "$hStr ساعت باقی‌مانده • $ipStr آی‌پی همزمان • بدون سقف حجمی"
                        } else {
                            val dStr = PhoneNormalizer.toPersianDigits(sub.remainingDays.toString())
                            val ipStr = PhoneNormalizer.toPersianDigits(sub.maxIps.toString())
                            "$dStr روز باقی‌مانده • $ipStr آی‌پی همزمان • بدون سقف حجمی"
                        }
                    } else {
                        "اشتراک شما به پایان رسیده است؛ یکی از پلن‌های زیر را فعال کنید."
                    }
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = NitroColors.textSecondary)
                }
}
