/*
 * Renders the phone-number sign-in screen as a stateless composable driven entirely by an
 * AuthUiState and a set of event callbacks. The screen switches between two stages on
 * state.otpSent: first a phone field with a request button, then a read-only phone row, an
 * optional test-code hint, a six-digit code field, a verify button and a resend link. Every user
 * action goes straight to the caller's callbacks, and the screen only reflects the next state it
 * is given. Shared helpers render the error banner, the code field and the feature list beneath
 * the sign-in card.
 */
package ir.selvora.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.AuthUiState
import ir.selvora.app.util.PhoneNormalizer

@Composable
fun AuthScreen(
    state: AuthUiState,
    onPhoneChange: (String) -> Unit,
    onOtpChange: (String) -> Unit,
    onRequestOtp: () -> Unit,
    onVerifyOtp: () -> Unit,
    onFillHint: () -> Unit,
    onEditPhone: () -> Unit
) {
    // The scroll state is remembered so the scroll position survives recomposition while the
    // keyboard opens and closes.
    val scroll = rememberScrollState()
    // The inset paddings come before verticalScroll, so the scrollable area stays clear of the
    // system bars and the keyboard, while the final padding is applied inside the scrolled
    // content.
    Column(
        Modifier
            .fillMaxSize()
            .background(NitroColors.obsidianBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))

            Image(
                painter = painterResource(R.drawable.icon_emerald_portrait),
                contentDescription = "پینگ‌راه",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(NitroColors.surfaceCard)
                    .border(1.dp, NitroColors.borderStrong, RoundedCornerShape(20.dp))
            )

            BadgeStatus(
                text = "۲۴ ساعت تست رایگان • نامحدود",
                tone = BadgeTone.EMERALD
            )

            Text(
                "ورود به پینگ‌راه",
                style = MaterialTheme.typography.headlineMedium,
                color = NitroColors.textPrimary,
                textAlign = TextAlign.Center
            )
            Text(
                "کاهش پینگ گیم و رفع تحریم بدون افت سرعت سایت‌های داخلی",
                style = MaterialTheme.typography.bodyMedium,
                color = NitroColors.textMuted,
                textAlign = TextAlign.Center
            )

            NitroCard(
                borderColor = NitroColors.borderSubtle,
                containerColor = NitroColors.surfaceCard,
                cornerRadius = 20.dp,
                contentPadding = 18.dp
            ) {
                // Stage one covers the case where no code has been sent yet. Flipping otpSent to
                // true replaces this entire branch with the verification stage.
                if (!state.otpSent) {
                    Text(
                        "شماره موبایل (ارسال آنی کد تایید)",
                        style = MaterialTheme.typography.labelLarge,
                        color = NitroColors.textSecondary
                    )
                    Spacer(Modifier.height(10.dp))

                    // The phone field is forced left-to-right whatever the surrounding direction
                    // is, so the digits of a number keep their written order.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        PhoneInputField(
                            state = state,
                            onPhoneChange = onPhoneChange,
                            onRequestOtp = onRequestOtp
                        )
                    }

                    // The isNullOrBlank contract lets errorMessage be passed on as a non-null
                    // String. A blank message produces no banner at all.
                    if (!state.errorMessage.isNullOrBlank()) {
                        ErrorBanner(state.errorMessage)
                    }

                    Spacer(Modifier.height(14.dp))
                    // isBusy drives the loading look of this button, and the same flag also gates
                    // the resend link in the other stage.
                    TacticalButton(
                        text = "دریافت کد تایید و شروع تست رایگان",
                        onClick = onRequestOtp,
                        modifier = Modifier.fillMaxWidth(),
                        variant = TacticalButtonVariant.VIOLET,
                        isLoading = state.isBusy,
                        icon = Icons.Rounded.Bolt,
                        height = 50.dp
                    )

                    Spacer(Modifier.height(10.dp))
                    Text(
                        "بدون نیاز به کارت بانکی • فعال‌سازی خودکار روی گوشی و کنسول",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.labelSmall,
                        color = NitroColors.textMuted,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // In stage two the entered number is shown read-only alongside an edit
                    // control. To change the number, the caller must handle onEditPhone, typically
                    // by clearing otpSent.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(NitroColors.obsidianBg)
                            .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        LtrText(
                            text = state.phoneInput,
                            color = NitroColors.cyan,
                            fontWeight = FontWeight.Bold,
                            monospace = true
                        )
                        // Clip comes before clickable, so the ripple follows the rounded corners.
                        // Padding comes after clickable, so the padded area is part of the touch
                        // target.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onEditPhone)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                Icons.Rounded.Edit,
                                contentDescription = null,
                                tint = NitroColors.cyan,
                                modifier = Modifier.size(14.dp)
                            )
                            Text(
                                "تغییر شماره",
                                style = MaterialTheme.typography.labelSmall,
                                color = NitroColors.cyan,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // The hint banner animates in and out as testOtpHint changes between blank and
                    // non-blank. It forwards onFillHint so the caller can put the hinted code into
                    // otpInput.
                    AnimatedVisibility(visible = !state.testOtpHint.isNullOrBlank()) {
                        TestOtpHintBanner(state, onFillHint = onFillHint)
                    }

                    Spacer(Modifier.height(14.dp))
                    Text(
                        "کد تایید ۶ رقمی پیامک‌شده را وارد کنید:",
                        style = MaterialTheme.typography.labelLarge,
                        color = NitroColors.textSecondary
                    )
                    Spacer(Modifier.height(10.dp))
                    // Pressing Done on the keyboard calls onVerifyOtp, which is the same action as
                    // the verify button below.
                    SixCellOtpInput(
                        code = state.otpInput,
                        onCodeChange = onOtpChange,
                        onDone = onVerifyOtp
                    )

                    // Errors use the same banner and rule as stage one, so an error from the
                    // request step stays visible here unless the caller clears it.
                    if (!state.errorMessage.isNullOrBlank()) {
                        ErrorBanner(state.errorMessage)
                    }

                    Spacer(Modifier.height(14.dp))
                    TacticalButton(
                        text = "تایید و ورود به پینگ‌راه",
                        onClick = onVerifyOtp,
                        modifier = Modifier.fillMaxWidth(),
                        variant = TacticalButtonVariant.EMERALD,
                        isLoading = state.isBusy,
                        icon = Icons.Rounded.Lock,
                        height = 50.dp
                    )

                    Spacer(Modifier.height(6.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Resending reuses onRequestOtp. The link is enabled only when nothing is
                        // in flight and the cooldown is exactly zero. For example, with isBusy
                        // false and resendCooldownSec 5 it stays disabled, and it becomes enabled
                        // once the value reaches 0.
                        TextButton(
                            onClick = onRequestOtp,
                            enabled = !state.isBusy && state.resendCooldownSec == 0
                        ) { ResendLabel(state) }
                    }
                }
            }
        }

        // This card sits below the sign-in column inside the same scroll, so on short screens it
        // is reached by scrolling.
        Spacer(Modifier.height(14.dp))
        NitroCard(
            borderColor = NitroColors.emerald.copy(alpha = 0.35f),
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 16.dp,
            contentPadding = 14.dp
        ) {
            // The heading announces five items, and exactly five FeatureRow calls follow. Keep the
            // two in step when adding or removing rows.
            Text("۵ دلیل قدرت پینگ‌راه", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            FeatureRow(Icons.Rounded.SportsEsports, "کاهش پینگ گیم و ثبات فریم")
            FeatureRow(Icons.Rounded.LockOpen, "رفع تحریم سایت‌های خارجی")
            FeatureRow(Icons.Rounded.Public, "بهینه برای IP ایران")
            FeatureRow(Icons.Rounded.Bolt, "بدون افت سرعت اینترنت داخلی")
            FeatureRow(Icons.Rounded.Shield, "حریم خصوصی و سرعت بالا")
        }
    }
}

/**
 * The displayed value is recomputed from code on every recomposition, while onCodeChange receives
 * the field's text exactly as typed. The caller's stored otpInput may therefore differ from what
 * the cells show.
 */
@Composable
private fun SixCellOtpInput(code: String, onCodeChange: (String) -> Unit, onDone: () -> Unit) {
    // Normalize to plain digits and keep at most six of them
    val cleanCode = PhoneNormalizer.normalizeDigits(code).filter { it.isDigit() }.take(6)
    // Left-to-right is forced so the six cells fill from left to right in an otherwise
    // right-to-left screen.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Because value is the cleaned code, the field always holds at most six digits. Extra
        // input only lasts until the caller updates code and the screen recomposes. For example,
        // "12-3456 7" becomes "1234567" after the digit filter and then "123456" after take(6).
        BasicTextField(
            value = cleanCode,
            onValueChange = onCodeChange,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(NitroColors.emerald),
            decorationBox = {
                OtpCellsDecoration(cleanCode)(it)
            }
        )
    }
}

/**
 * The banner emits its own top spacer, so callers place it directly after the preceding control
 * without extra spacing. It emits both the spacer and the box into whatever column calls it.
 */
@Composable
private fun ErrorBanner(msg: String) {
    // This gap separates the banner from the input above it. The caller's 14dp spacer then follows
    // before the action button.
    Spacer(Modifier.height(12.dp))
    // Clip comes before background, so the tint is rounded. The border uses the same 12dp shape so
    // its outline lines up with the clipped edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(NitroColors.tintDanger)
            .border(1.dp, NitroColors.danger.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) { Text(msg, style = MaterialTheme.typography.bodyMedium, color = NitroColors.danger) }
}

/**
 * One line of the feature card: an emerald icon beside its text.
 */
@Composable
private fun FeatureRow(icon: ImageVector, text: String) {
    // The 4dp vertical padding on each row is the only spacing between the stacked feature lines
    // in the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon is decorative and has a null content description, because the text beside it
        // already carries the meaning for accessibility services.
        Icon(icon, contentDescription = null, tint = NitroColors.emerald, modifier = Modifier.size(16.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = NitroColors.textSecondary)
    }
}
