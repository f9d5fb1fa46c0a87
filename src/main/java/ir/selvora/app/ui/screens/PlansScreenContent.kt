package ir.selvora.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.data.model.SubscriptionDto
import ir.selvora.app.data.model.UserProfileResponse
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer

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
                        // Guest state is checked first. A logged-in user whose subscription is
                        // null or inactive sees the expired text.
                        val role = when {
                            !isLoggedIn -> "حالت مهمان (غیرعضو)"
                            // A blank Persian plan name is replaced with a default label.
                            sub?.isActive == true -> "اشتراک فعال: ${sub.planNameFa.ifBlank { "پینگ‌راه" }}"
                            else -> "اشتراک شما منقضی شده است"
                        }
                        Text(role, style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
                        if (isLoggedIn) {
                            Spacer(Modifier.height(3.dp))
                            // Falls back to the stored phone when the profile is missing or its
                            // phone is blank.
                            LtrText((profile?.user?.phone?.takeIf { it.isNotBlank() } ?: uiState.prefs.phone), Modifier, NitroColors.cyan, MaterialTheme.typography.labelLarge, FontWeight.Bold, true)
                        }
                    }
                    if (isLoggedIn) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (sub?.isActive == true) {
                                Image(painter = painterResource(id = R.drawable.mascot_victory), contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Fit)
                            }
                            TextButton(onClick = onLogout, content = {
                                Text("خروج", style = MaterialTheme.typography.labelLarge, color = NitroColors.textSecondary)
                            })
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                if (!isLoggedIn) {
                    TacticalButton(text = "ورود با شماره موبایل (۲۴ ساعت تست رایگان)", onClick = onLoginPrompt, modifier = Modifier.fillMaxWidth(), variant = TacticalButtonVariant.VIOLET, height = 46.dp)
                } else if (sub != null) {
                    // The plan length in days is read from substrings of planId, and the first
                    // match wins. Any id with none of these markers counts as 1, which sends it to
                    // the hour-based branch below.
                    val planTotalUnits = when {
                        sub.planId.contains("1y") -> 365f
                        sub.planId.contains("3m") -> 90f
                        sub.planId.contains("1m") -> 30f
                        sub.planId.contains("7d") -> 7f
                        else -> 1f
                    }
                    // An inactive plan gets 0 so the inner bar has no width. Active plans are
                    // clamped to at least 0.08 so a nearly used-up plan still shows a visible
                    // sliver, and to at most 1 if the remaining time exceeds the plan length.
                    // Example: 15 of 30 days gives 0.5, and 1 of 365 days gives 0.08.
                    val currentProgress = if (!sub.isActive) 0f else {
                        // A 1-unit plan measures its 24 hours, so 6 remaining hours fill 0.25 of
                        // the bar.
                        if (planTotalUnits <= 1f) { // Single-day plans are measured in hours
                            (sub.remainingHours / 24f).coerceIn(0.08f, 1f)
                        } else {
                            (sub.remainingDays / planTotalUnits).coerceIn(0.08f, 1f)
                        }
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(NitroColors.obsidianBg), contentAlignment = Alignment.TopStart) {
                        Box(modifier = Modifier.fillMaxWidth(currentProgress).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(if (sub.isActive) NitroColors.emerald else NitroColors.danger))
                    }
                    Spacer(Modifier.height(10.dp))
                    val subtitle = if (sub.isActive) {
                        // Under 48 remaining hours the subtitle shows hours for every plan length,
                        // not just single-day plans.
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
