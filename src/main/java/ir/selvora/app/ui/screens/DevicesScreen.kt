/*
 * Renders the device and IP management screen as a stateless composable driven by
 * DashboardUiState, and forwards every user action through the callbacks it receives. Whether a
 * stored token exists decides between the register-and-manage controls and the login prompts.
 * Local state covers only the scroll position, the selected console tab and whether the manual-IP
 * dialog is open. The dialog hands its typed values to onRegisterManualIp only after it has closed
 * itself. uiState.isIpBusy disables manual entry and deletion and is passed as isLoading to the
 * register button.
 */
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.CopyableEndpointRow
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.util.PhoneNormalizer

/**
 * Every callback is passed in by the caller, and this composable performs no network or storage
 * work itself. Register, manual-register and delete only report the user's intent, and the
 * resulting list arrives back through a later uiState.
 */
@Composable
fun DevicesScreen(
    uiState: DashboardUiState,
    onRegisterCurrentIp: () -> Unit,
    onRegisterManualIp: (String, String) -> Unit,
    onDeleteIp: (Long) -> Unit,
    onLoginPrompt: () -> Unit
) {
    val scrollState = rememberScrollState()
    // This uses plain remember rather than rememberSaveable, so the tab survives recomposition but
    // resets to PS5 when the composable leaves composition.
    var selectedConsoleType by remember { mutableStateOf(ConsolePlatform.PS5) }
    // This flag is the single switch for the dialog composed after the Column. Both dismiss and
    // submit clear it.
    var showManualIpDialog by remember { mutableStateOf(false) }

    val endpoints = uiState.endpoints
    val profile = uiState.profile
    val registeredIps = profile?.registeredIps ?: emptyList()
    // If there is no profile or no subscription, the slot limit falls back to 1. A logged-in user
    // with no profile yet therefore sees zero registered IPs out of one slot.
    val maxIps = profile?.subscription?.maxIps ?: 1
    // Login is inferred only from a non-blank token, not from the profile. A user can count as
    // logged in while profile is still null, and in that case registeredIps is empty and the
    // empty-state box is shown.
    val isLoggedIn = uiState.prefs.token.isNotBlank()
    // A blank current IP is treated as unknown
    val currentIp = uiState.displayCurrentIp?.takeIf { it.isNotBlank() }

    // Each section is placed in one vertically scrolling column with 12dp gaps. The dialog sits
    // outside it so it is not part of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header Title: کنسول و مدیریت IP
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "کنسول و مدیریت IP",
                style = MaterialTheme.typography.titleMedium,
                color = NitroColors.textPrimary
            )
            // When logged in, the badge shows the used and maximum slot counts, each passed
            // through PhoneNormalizer.toPersianDigits. For example, 2 registered IPs with maxIps 3
            // produce the two numbers in that order around the connecting text. When logged out,
            // the badge shows a login-required label in the violet tone.
            BadgeStatus(
                text = if (isLoggedIn) "${PhoneNormalizer.toPersianDigits(registeredIps.size.toString())} از ${PhoneNormalizer.toPersianDigits(maxIps.toString())} اسلات فعال" else "نیازمند ورود",
                tone = if (isLoggedIn) BadgeTone.EMERALD else BadgeTone.VIOLET
            )
        }

        // IP registration guidance card
        NitroCard(
            borderColor = NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 18.dp,
            contentPadding = 14.dp
        ) {
            Text(
                text = "اتصال همزمان PS5، کنسول و مودم خانه",
                style = MaterialTheme.typography.labelLarge,
                color = NitroColors.textPrimary
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "با وای‌فای خانه آی‌پی را ثبت کنید و کدهای DNS زیر را روی کنسول بگذارید.",
                style = MaterialTheme.typography.labelSmall,
                color = NitroColors.textMuted
            )
            Spacer(modifier = Modifier.height(10.dp))

            // Logged-in users get a button that re-registers the current Wi-Fi IP, while
            // logged-out users get a button that routes to onLoginPrompt instead. Only the first
            // button receives isIpBusy.
            if (isLoggedIn) {
                // The label includes the address only when currentIp is known. A blank or missing
                // displayCurrentIp falls back to the generic wording.
                TacticalButton(
                    text = if (currentIp != null) "ثبت مجدد IP وای‌فای ($currentIp)" else "ثبت مجدد IP وای‌فای فعلی",
                    onClick = onRegisterCurrentIp,
                    modifier = Modifier.fillMaxWidth(),
                    variant = TacticalButtonVariant.EMERALD,
                    isLoading = uiState.isIpBusy,
                    icon = Icons.Rounded.Wifi,
                    height = 44.dp
                )
            } else {
                TacticalButton(
                    text = "ورود و فعال‌سازی رایگان ۲۴ ساعته",
                    onClick = onLoginPrompt,
                    modifier = Modifier.fillMaxWidth(),
                    variant = TacticalButtonVariant.VIOLET,
                    height = 44.dp
                )
            }
        }

        // Primary IPv4 endpoint
        CopyableEndpointRow(
            label = "دی‌ان‌اس اصلی • پلی‌استیشن ۵ و ویندوز",
            value = endpoints.primaryIpv4
        )

        // Secondary IPv4 endpoint
        CopyableEndpointRow(
            label = "دی‌ان‌اس پشتیبان • کنسول و مودم",
            value = endpoints.secondaryIpv4
        )

        // Section: Registered IPs list
        NitroCard(
            borderColor = NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 20.dp,
            contentPadding = 14.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "دستگاه‌ها و آی‌پی‌های مجاز فعلی",
                    style = MaterialTheme.typography.labelLarge,
                    color = NitroColors.textSecondary
                )

                // The manual-IP chip appears only for logged-in users. It is disabled while
                // isIpBusy is true, so the dialog cannot be opened during an IP operation.
                if (isLoggedIn) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(NitroColors.surfaceElevated)
                            .border(1.dp, NitroColors.borderStrong, RoundedCornerShape(10.dp))
                            .clickable(enabled = !uiState.isIpBusy) { showManualIpDialog = true }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(Icons.Rounded.Add, null, modifier = Modifier.size(14.dp), tint = NitroColors.cyan)
                        Text("IP دستی", style = MaterialTheme.typography.labelSmall, color = NitroColors.cyan, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // There are three exclusive states: logged out shows a hint, logged in with no IPs
            // shows an empty box, and otherwise the list is rendered. The logged-out check comes
            // first, so a stale list is not shown after logout.
            if (!isLoggedIn) {
                Text(
                    text = "پس از ورود با شماره موبایل، آی‌پی مودم یا سیم‌کارت شما در این بخش مدیریت می‌شود.",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textMuted
                )
            } else if (registeredIps.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(NitroColors.obsidianBg)
                        .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        text = "هنوز هیچ آی‌پی ثبت نشده است؛ از دکمه سبز بالا استفاده کنید.",
                        style = MaterialTheme.typography.labelSmall,
                        color = NitroColors.textMuted
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every registered IP gets its own row in list order, with no paging. This is
                    // a Column rather than a LazyColumn, so it sits inside the outer
                    // verticalScroll without nested-scroll conflicts.
                    registeredIps.forEach { ipDto ->
                        val isActiveIp = ipDto.ip == profile?.currentIp
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(NitroColors.obsidianBg)
                                .border(
                                    1.dp,
                                    if (isActiveIp) NitroColors.emerald.copy(alpha = 0.6f) else NitroColors.borderSubtle,
                                    RoundedCornerShape(14.dp)
                                )
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The weight lets the label column take the remaining width, so the
                            // delete button keeps its own size at the trailing edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = ipDto.label, style = MaterialTheme.typography.labelLarge, color = NitroColors.textPrimary)
                                Spacer(modifier = Modifier.height(2.dp))
                                // The address is drawn with LtrText on a single line, so the
                                // dotted IPv4 keeps its order inside right-to-left surrounding
                                // text.
                                LtrText(
                                    text = ipDto.ip,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = NitroColors.emerald,
                                    fontWeight = FontWeight.Bold,
                                    singleLine = true
                                )
                            }

                            // The delete action sends the row's id, not its address, to
                            // onDeleteIp. Like the chip, it is disabled while isIpBusy is true,
                            // which prevents a second delete from being sent before the list
                            // refreshes.
                            TextButton(
                                onClick = { onDeleteIp(ipDto.id) },
                                enabled = !uiState.isIpBusy
                            ) {
                                Text("حذف")
                            }
                        }
                    }
                }
            }
        }

        // Section: Console Device Configuration instructions
        NitroCard(
            borderColor = NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceElevated,
            cornerRadius = 20.dp,
            contentPadding = 14.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each ConsolePlatform entry becomes an equal-width tab because every Box has
                // weight 1. The tab order follows the enum declaration order.
                ConsolePlatform.entries.forEach { platform ->
                    val isSelected = platform == selectedConsoleType
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) NitroColors.violet else NitroColors.obsidianBg)
                            .clickable { selectedConsoleType = platform }
                            .padding(vertical = 7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        LtrText(
                            text = platform.title,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isSelected) NitroColors.textPrimary else NitroColors.textMuted,
                            fontWeight = FontWeight.Bold,
                            singleLine = true
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The instruction text is rebuilt from the selected platform and the current primary
            // and secondary endpoints on each recomposition, so it follows both a tab change and
            // an endpoint update.
            Text(
                text = selectedConsoleType.summary(endpoints.primaryIpv4, endpoints.secondaryIpv4),
                style = MaterialTheme.typography.labelSmall,
                color = NitroColors.textSecondary
            )
        }

        // DoH endpoint
        CopyableEndpointRow(
            label = "آدرس پیشرفته DoH • ضد اختلال سیم‌کارت",
            value = endpoints.dohUrl
        )

        // This spacer leaves bottom breathing room after the DoH row at the end of the scrolled
        // content.
        Spacer(modifier = Modifier.height(8.dp))
    }

    // Because the dialog leaves composition when the flag is false, its remembered fields are
    // discarded. Each time it reopens, the IP field starts empty and the label starts at its
    // default.
    if (showManualIpDialog) {
        // On submit, the flag is cleared before the callback runs, so the dialog closes whether or
        // not registration later succeeds. Failure reporting is left to whatever updates uiState.
        ManualIpDialog(
            onDismiss = { showManualIpDialog = false },
            onSubmit = { ip, label ->
                showManualIpDialog = false
                onRegisterManualIp(ip, label)
            }
        )
    }
}

@Composable
private fun ManualIpDialog(
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // The IP is passed on exactly as typed; this dialog does not trim or validate it. Any format
    // checking belongs to the receiver of onRegisterManualIp.
    var ipText by remember { mutableStateOf("") }
    // The label starts pre-filled with a default so the user can submit without typing one. It is
    // sent even if the user has cleared it to an empty string.
    var labelText by remember { mutableStateOf("مودم خانه • کنسول PS5") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("ثبت آی‌پی دستی") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "آی‌پی پابلیک IPv4 اینترنت مودم یا کنسول خود را وارد کنید:",
                    style = MaterialTheme.typography.bodyMedium
                )

                // The IP field is laid out left-to-right
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Only this field is forced into left-to-right layout, so the digits and dots
                    // of an address render in order. The label field below keeps the surrounding
                    // direction.
                    OutlinedTextField(
                        value = ipText,
                        onValueChange = { ipText = it },
                        label = { Text("IPv4") },
                        singleLine = true
                    )
                }

                OutlinedTextField(
                    value = labelText,
                    onValueChange = { labelText = it },
                    label = { Text("برچسب") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = NitroColors.textPrimary,
                        unfocusedTextColor = NitroColors.textPrimary,
                        focusedBorderColor = NitroColors.violet,
                        unfocusedBorderColor = NitroColors.borderStrong
                    )
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(ipText, labelText) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = NitroColors.emerald,
                    contentColor = NitroColors.obsidianBg
                )
            ) {
                Text("ثبت")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("انصراف")
            }
        },
        containerColor = NitroColors.surfaceCard,
        titleContentColor = NitroColors.textPrimary,
        textContentColor = NitroColors.textPrimary
    )
}

// Single-line IP entry field; text is always laid out left-to-right.
internal class ManualIpFieldContent(private val ipText: MutableState<String>) {
    /**
     * The composable operator lets an instance be called like a function, as in content(). The
     * text lives in the MutableState the caller supplies, so the caller can read or reset it and
     * edits survive as long as that state does.
     */
    @Composable
    operator fun invoke() {
        // The onValueChange lambda is remembered, which keeps the same function instance across
        // recompositions. Left-to-right text direction is applied through textStyle rather than
        // through the layout direction. The Uri keyboard type offers digits and dots on the
        // keyboard.
        OutlinedTextField(
            value = ipText.value,
            onValueChange = remember { { value: String -> ipText.value = value } },
            textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
            label = { Text("IP") },
            placeholder = { Text("203.0.113.10") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = NitroColors.textPrimary,
                unfocusedTextColor = NitroColors.textPrimary,
                focusedBorderColor = NitroColors.emerald,
                unfocusedBorderColor = NitroColors.borderStrong
            )
        )
    }
}
