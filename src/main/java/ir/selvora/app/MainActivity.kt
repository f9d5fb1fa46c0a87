/*
 * Builds the app's Compose root. SelvoRaRoot reads the auth, UI and VPN state flows from
 * MainViewModel and draws exactly one screen per composition, returning early from each branch.
 * Side effects come back from the view model as flows: toasts become snackbars and URL events
 * become ACTION_VIEW intents, each collected once in a LaunchedEffect keyed on Unit. Turning the
 * VPN on may chain two system prompts, notification permission and then VPN consent, before the
 * view model finishes the toggle. The dialog, overlay and bottom bar below hold no state of their
 * own and report user actions only through callbacks.
 */
package ir.selvora.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.selvora.app.data.model.AnnouncementDto
import ir.selvora.app.data.model.MaintenanceDto
import ir.selvora.app.service.VpnConnectionState
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.NitroTopBrandBar
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.screens.AuthScreen
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.theme.SelvoRaTheme
import ir.selvora.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * The launcher activity. The view model comes from the application's AppContainer through
 * MainViewModel.Factory, so it outlives configuration changes.
 */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels {
        val container = (application as SelvoRaApp).container
        MainViewModel.Factory(container.repository, container.connectivityMonitor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SelvoRaTheme { SelvoRaRoot(vm) } }
    }
}

/**
 * Root composable: routes between the loading state, the maintenance overlay, the auth screen
 * and the tabbed dashboard, and handles the notification and VPN permission requests.
 */
@Composable
private fun SelvoRaRoot(vm: MainViewModel) {
    // The context serves the permission check, the view model's VPN calls and startActivity for
    // opened links.
    val context = LocalContext.current
    val authState by vm.authState.collectAsStateWithLifecycle()
    val uiStateHolder = vm.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val vpnStatusHolder = vm.vpnStatus.collectAsStateWithLifecycle()
    val vpnStatus by vpnStatusHolder

    val snackbarHostState = remember { SnackbarHostState() }
    // Held here rather than in the snackbar host so the snackbar colour follows the most recent
    // toast. It is written before the new snackbar is launched, so the colour always matches the
    // message shown.
    var lastToastIsError by remember { mutableStateOf(false) }

    // VPN consent activity launcher
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result continues the connection. A cancelled consent dialog makes no
            // further call from this screen.
            vm.onVpnConsentGranted(context)
        }
    }

    // The permission result is ignored, and the toggle runs whether permission was granted or
    // denied, so refusing notifications never blocks connecting.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        // After granting/denying notification permission, proceed with toggle
        vm.toggleVpn(context, onNeedVpnConsent = { intent ->
            vpnPermissionLauncher.launch(intent)
        })
    }

    // The notification prompt is inserted only when the device runs API 33 or later, the
    // permission is missing and the VPN is disconnected, so a disconnect request never triggers
    // it. For example, on API 32 the first check is false and the toggle runs directly.
    val triggerVpnToggle: () -> Unit = {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED &&
            vpnStatus.state == VpnConnectionState.DISCONNECTED
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // The view model hands back an intent when VPN consent is needed, and launching it
            // sends the result to vpnPermissionLauncher above.
            vm.toggleVpn(context, onNeedVpnConsent = { intent ->
                vpnPermissionLauncher.launch(intent)
            })
        }
    }

    LaunchedEffect(Unit) {
        var snackbarJob: kotlinx.coroutines.Job? = null
        vm.toasts.collect { toast ->
            lastToastIsError = toast.isError
            // showSnackbar suspends until the snackbar goes away, so the running job is cancelled
            // first. The new toast then replaces the old one at once instead of queueing behind
            // it.
            snackbarJob?.cancel()
            snackbarJob = launch {
                snackbarHostState.showSnackbar(
                    message = toast.message,
                    duration = SnackbarDuration.Short
                )
            }
        }
    }

    LaunchedEffect(Unit) {
        // Any exception from parsing the URL or starting the activity is caught inside the loop,
        // so one bad link does not end collection of later events.
        vm.openUrlEvents.collect { url ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            } catch (e: Exception) {
                // No app can open the link; ignore
            }
        }
    }

    if (!uiState.isPrefsLoaded) {
        // Loading state until the preferences are read
        Box(modifier = Modifier.fillMaxSize().background(NitroColors.obsidianBg), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = NitroColors.violetSoft)
        }
        // Returning here keeps the later branches, which read prefs and maintenance, from
        // composing before the preferences are loaded.
        return
    }

    // Maintenance check
    if (uiState.maintenance.enabled) {
        // Maintenance takes priority over both the dashboard and the auth screen. Retry re-fetches
        // the public config, and the overlay leaves only once maintenance.enabled turns false in
        // uiState.
        MaintenanceScreenOverlay(
            maintenance = uiState.maintenance,
            telegramChannelUrl = uiState.links.telegramChannelUrl,
            onOpenUrl = { vm.openUrl(it) },
            onRetry = { vm.refreshPublicConfig() }
        )
        return
    }

    // The dashboard needs a session that is not in guest mode. Guest mode falls through to the
    // auth screen below.
    if (uiState.prefs.hasSessionOrGuest && !uiState.prefs.guestMode) {
        // rememberSaveable keeps the chosen tab across configuration changes. It starts at HOME
        // each time this branch is first composed.
        val selectedTabHolder = rememberSaveable { mutableStateOf(MainTab.HOME) }
        var selectedTab by selectedTabHolder

        // Refresh support data when the support tab is selected
        LaunchedEffect(selectedTab) {
            // The effect is keyed on selectedTab, so it reruns on every tab change. Support data
            // is refreshed on each switch to SUPPORT, including every return to it.
            if (selectedTab == MainTab.SUPPORT) {
                vm.refreshSupportData()
            }
        }

        // Public IP drift banner logic
        val hasIpDrift = uiState.prefs.token.isNotBlank() && uiState.profile?.isPublicIp == true && uiState.profile?.isCurrentIpRegistered == false

        // hasIpDrift needs all three conditions: a non-blank token, a profile marked as public IP,
        // and that IP explicitly unregistered. A null profile yields false, because null equals
        // neither true nor false.
        Scaffold(
            topBar = {
                Column(modifier = Modifier.background(NitroColors.obsidianBg)) {
                    // isGuestMode is always false at this point, because this branch excludes
                    // guest mode.
                    NitroTopBrandBar(
                        isConnected = vpnStatus.state == VpnConnectionState.CONNECTED,
                        isConnecting = vpnStatus.state == VpnConnectionState.CONNECTING,
                        isGuestMode = uiState.prefs.guestMode,
                        hasIpDrift = hasIpDrift
                    )
                }
            },
            bottomBar = {
                NitroBottomBar(
                    selectedTab = selectedTab,
                    onSelectTab = { selectedTab = it }
                )
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState) { data ->
                    Snackbar(
                        snackbarData = data,
                        containerColor = NitroColors.surfaceElevated,
                        contentColor = if (lastToastIsError) NitroColors.amber else NitroColors.textPrimary
                    )
                }
            },
            containerColor = NitroColors.obsidianBg
        ) { innerPadding ->
            SelvoRaRootContent(selectedTabHolder, uiStateHolder, vpnStatusHolder, vm, context, triggerVpnToggle)(innerPadding)
        }

        // Active announcement dialog display
        val activeAnnouncement = uiState.activeAnnouncement
        // The dialog is composed after the Scaffold so it draws over the dashboard. Dismissal
        // reports the announcement's version to the view model.
        if (activeAnnouncement != null) {
            GlobalAnnouncementDialog(
                announcement = activeAnnouncement,
                onDismiss = { vm.dismissAnnouncement(activeAnnouncement.version) },
                onCtaClick = { vm.openUrl(activeAnnouncement.ctaUrl) }
            )
        }

        // This return keeps the auth screen from composing under the dashboard.
        return
    }

    // Auth screen (no session, or guest mode)
    AuthScreen(
        state = authState,
        onPhoneChange = vm::onPhoneChanged,
        onOtpChange = vm::onOtpChanged,
        onRequestOtp = { vm.requestOtp() },
        onVerifyOtp = { vm.verifyOtp() },
        onFillHint = { vm.fillTestOtpHint() },
        onEditPhone = vm::editPhoneNumber
    )

    // The same announcement dialog is shown over the auth screen, so users without a session also
    // see it.
    val activeAnnouncement = uiState.activeAnnouncement
    if (activeAnnouncement != null) {
        GlobalAnnouncementDialog(
            announcement = activeAnnouncement,
            onDismiss = { vm.dismissAnnouncement(activeAnnouncement.version) },
            onCtaClick = { vm.openUrl(activeAnnouncement.ctaUrl) }
        )
    }
}

/**
 * Shows one announcement. The type picks the badge tone, and ctaText, ctaUrl and dismissible
 * decide which buttons appear and whether the dialog can be closed.
 */
@Composable
private fun GlobalAnnouncementDialog(
    announcement: AnnouncementDto,
    onDismiss: () -> Unit,
    onCtaClick: () -> Unit
) {
    // Any type not listed, such as "info" or an empty string, falls back to EMERALD.
    val toneForType = when (announcement.type) {
        "warning" -> BadgeTone.AMBER
        "urgent" -> BadgeTone.DANGER
        "promo" -> BadgeTone.VIOLET
        else -> BadgeTone.EMERALD // any other type
    }
    // Back presses and outside taps close the dialog only when it is dismissible. A
    // non-dismissible announcement without a valid CTA shows no buttons at all.
    AlertDialog(
        onDismissRequest = { if (announcement.dismissible) onDismiss() },
        containerColor = NitroColors.surfaceCard,
        titleContentColor = NitroColors.textPrimary,
        textContentColor = NitroColors.textSecondary,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BadgeStatus(text = "اطلاعیه پینگ\u200cراه", tone = toneForType, forceLtr = true)
                if (announcement.title.isNotBlank()) {
                    Text(text = announcement.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
                }
            }
        },
        text = {
            if (announcement.body.isNotBlank()) {
                Text(text = announcement.body, style = MaterialTheme.typography.bodyMedium, color = NitroColors.textSecondary)
            }
        },
        confirmButton = {
            if (announcement.ctaText.isNotBlank() && announcement.ctaUrl.startsWith("https://")) {
                Button(
                    onClick = onCtaClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NitroColors.emerald,
                        contentColor = NitroColors.obsidianBg
                    )
                ) {
                    Text(announcement.ctaText)
                }
            } else if (announcement.dismissible) {
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        },
        dismissButton = {
            if (announcement.dismissible && announcement.ctaText.isNotBlank()) {
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        }
    )
}

/**
 * Fills the screen with a centred card built from MaintenanceDto. Each optional field is dropped
 * or replaced with a fixed default when blank.
 */
@Composable
private fun MaintenanceScreenOverlay(
    maintenance: MaintenanceDto,
    telegramChannelUrl: String,
    onOpenUrl: (String) -> Unit,
    onRetry: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(NitroColors.obsidianBg).padding(24.dp), contentAlignment = Alignment.Center) {
        NitroCard(
            borderColor = NitroColors.amber.copy(alpha = 0.5f),
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 22.dp,
            contentPadding = 22.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BadgeStatus(text = "حالت نگهداری و بروزرسانی", tone = BadgeTone.AMBER, forceLtr = true)
                // A blank title falls back to a fixed default. The message and ETA lines below are
                // left out entirely when blank.
                Text(text = maintenance.title.ifBlank { "سرویس در حال بروزرسانی است" }, style = MaterialTheme.typography.titleLarge, color = NitroColors.textPrimary, textAlign = TextAlign.Center)
                if (maintenance.message.isNotBlank()) {
                    Text(text = maintenance.message, style = MaterialTheme.typography.bodyMedium, color = NitroColors.textSecondary, textAlign = TextAlign.Center)
                }
                if (maintenance.eta.isNotBlank()) {
                    Text(text = "زمان تقریبی بازگشت: ${maintenance.eta}", style = MaterialTheme.typography.labelLarge, color = NitroColors.cyan, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }

                Spacer(Modifier.height(4.dp))

                if (telegramChannelUrl.startsWith("https://")) {
                    TacticalButton(
                        text = "پیگیری از کانال تلگرام",
                        onClick = { onOpenUrl(telegramChannelUrl) },
                        modifier = Modifier.fillMaxWidth(),
                        variant = TacticalButtonVariant.EMERALD,
                        height = 46.dp
                    )
                }

                TacticalButton(
                    text = "بررسی مجدد",
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                    variant = TacticalButtonVariant.SECONDARY,
                    height = 42.dp
                )
            }
        }
    }
}

/**
 * Draws one cell per tab and reports taps through onSelectTab. Which tab is selected is held by
 * the caller.
 */
@Composable
private fun NitroBottomBar(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().background(NitroColors.surfaceCard)) {
        HorizontalDivider(thickness = 1.dp, color = NitroColors.borderSubtle)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each MainTab entry gets an equally weighted cell, in declaration order, so adding an
            // entry adds a tab with no other change here.
            MainTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab
                val tabBg = if (isSelected) NitroColors.surfaceElevated else Color.Transparent
                val fgColor = if (isSelected) NitroColors.emerald else NitroColors.textMuted

                // The outer padding comes before clip, spacing the cells apart. clip comes before
                // background and clickable, so the highlight and ripple follow the rounded shape.
                // The inner padding comes last, so it sits inside the clickable area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 3.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(tabBg)
                        .clickable { onSelectTab(tab) }
                        .padding(vertical = 7.dp, horizontal = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.labelFa,
                        tint = fgColor,
                        modifier = Modifier.size(19.dp)
                    )
                    // The label is kept to one unwrapped line, so a long label is cut off rather
                    // than making the bar taller.
                    Text(
                        text = tab.labelFa,
                        color = fgColor,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
