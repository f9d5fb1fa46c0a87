/*
 * Renders the HOME tab purely from DashboardUiState and VpnStatus. Every user action leaves
 * through a callback, and the only state kept here is which view the chips select. The mode list
 * highlights the saved preference, while the status card shows the mode the running VPN reports,
 * so the two can differ until the service picks up a change.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.R
import ir.selvora.app.data.model.DnsMode
import ir.selvora.app.service.VpnConnectionState
import ir.selvora.app.service.VpnStatus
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
 * The HOME tab: the VPN status with its connect button, the DNS mode choice, the current IP and,
 * behind a second chip, the ping radar of EcosystemsScreen. EcosystemsScreen scrolls on its own,
 * so it takes the place of the connection panel instead of sitting inside it.
 */
@Composable
fun HomeScreen(
    uiState: DashboardUiState,
    vpnStatus: VpnStatus,
    onToggleVpn: () -> Unit,
    onRegisterCurrentIp: () -> Unit,
    onRunPingTest: () -> Unit,
    onSelectDnsMode: (DnsMode) -> Unit,
    onOpenPlans: () -> Unit,
) {
    // This is plain remember, not rememberSaveable, so the choice resets to the connection panel
    // when the screen leaves composition or the activity is recreated.
    var showRadar by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The two chips are two views of one flag: the first is selected whenever the radar
            // isn't.
            FilterChipItem("اتصال و DNS", selected = !showRadar, onClick = { showRadar = false })
            FilterChipItem("رادار پینگ", selected = showRadar, onClick = { showRadar = true })
        }
        if (showRadar) {
            EcosystemsScreen(uiState = uiState, onRunPingTest = onRunPingTest)
        } else {
            // Only the callbacks the panel uses are passed on; onRunPingTest belongs to the radar
            // view.
            ConnectionPanel(uiState, vpnStatus, onToggleVpn, onRegisterCurrentIp, onSelectDnsMode, onOpenPlans)
        }
    }
}

@Composable
private fun ConnectionPanel(
    uiState: DashboardUiState,
    vpnStatus: VpnStatus,
    onToggleVpn: () -> Unit,
    onRegisterCurrentIp: () -> Unit,
    onSelectDnsMode: (DnsMode) -> Unit,
    onOpenPlans: () -> Unit,
) {
    // The when is used as a value, so it must be exhaustive. A new VpnConnectionState won't
    // compile until it gets its mascot, text and tone here.
    val (mascot, stateText, tone) = when (vpnStatus.state) {
        VpnConnectionState.CONNECTED -> Triple(R.drawable.mascot_connected, "متصل و محافظت‌شده", BadgeTone.EMERALD)
        VpnConnectionState.CONNECTING -> Triple(R.drawable.mascot_turbo, "در حال اتصال...", BadgeTone.VIOLET)
        VpnConnectionState.ERROR -> Triple(R.drawable.mascot_warning, "خطا در اتصال", BadgeTone.DANGER)
        VpnConnectionState.DISCONNECTED -> Triple(R.drawable.mascot_standby, "قطع", BadgeTone.MUTED)
    }
    // CONNECTING counts as up, so during a connection attempt the button already offers to
    // disconnect and the card border turns green.
    val isUp = vpnStatus.state == VpnConnectionState.CONNECTED || vpnStatus.state == VpnConnectionState.CONNECTING
    // A null profile gives a null subscription, which shows the purchase prompt below.
    val subscription = uiState.profile?.subscription
    // A blank IP is treated like a missing one and shows the unknown text instead.
    val currentIp = uiState.displayCurrentIp?.takeIf { it.isNotBlank() }

    // verticalScroll comes before padding, so the padding scrolls with the content rather than
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        NitroCard(borderColor = if (isUp) NitroColors.emerald.copy(alpha = 0.5f) else NitroColors.borderSubtle) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Image(painterResource(mascot), contentDescription = null, modifier = Modifier.size(64.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("وضعیت DNS امن", style = MaterialTheme.typography.labelLarge, color = NitroColors.textSecondary)
                    BadgeStatus(stateText, tone)
                    // While the VPN is up, this shows the mode the service is using; otherwise it
                    // shows the saved preference.
                    Text((if (isUp) vpnStatus.activeDnsMode else uiState.prefs.dnsMode).titleFa, style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                StatCell("درخواست‌ها", vpnStatus.queriesRouted)
                StatCell("UDP", vpnStatus.udpSuccessCount)
                StatCell("DoH", vpnStatus.dohSuccessCount)
                StatCell("ناموفق", vpnStatus.failedCount)
            }
            // The error line appears only when lastError isn't blank, so an empty string hides it
            // just as null does.
            vpnStatus.lastError?.takeIf { it.isNotBlank() }?.let { error ->
                Spacer(Modifier.height(8.dp))
                Text(error, style = MaterialTheme.typography.labelSmall, color = NitroColors.danger)
            }
            Spacer(Modifier.height(12.dp))
            // One callback both connects and disconnects, and it takes no argument, so the caller
            // decides which from its own state. Only the text and the style follow isUp here.
            TacticalButton(
                text = if (isUp) "قطع اتصال" else "اتصال امن",
                onClick = onToggleVpn,
                modifier = Modifier.fillMaxWidth(),
                variant = if (isUp) TacticalButtonVariant.SECONDARY else TacticalButtonVariant.EMERALD,
                icon = Icons.Rounded.PowerSettingsNew
            )
        }

        // != true covers both a missing subscription and an inactive one, so the purchase prompt
        // shows in either case.
        if (subscription?.isActive != true) {
            NitroCard(borderColor = NitroColors.amber.copy(alpha = 0.5f)) {
                Text("اشتراک فعالی ندارید", style = MaterialTheme.typography.labelLarge, color = NitroColors.textPrimary)
                Spacer(Modifier.height(8.dp))
                TacticalButton(
                    text = "مشاهده و خرید اشتراک",
                    onClick = onOpenPlans,
                    modifier = Modifier.fillMaxWidth(),
                    variant = TacticalButtonVariant.VIOLET,
                    height = 44.dp
                )
            }
        }

        NitroCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("آی‌پی فعلی شما", style = MaterialTheme.typography.labelLarge, color = NitroColors.textSecondary)
                // The badge appears only when the profile reports true; a null profile or false
                // hides it.
                if (uiState.profile?.isCurrentIpRegistered == true) {
                    BadgeStatus("ثبت شده", BadgeTone.EMERALD)
                }
            }
            Spacer(Modifier.height(6.dp))
            LtrText(currentIp ?: "نامشخص", color = NitroColors.cyan, fontWeight = FontWeight.Bold, monospace = true)
            Spacer(Modifier.height(10.dp))
            TacticalButton(
                text = "ثبت آی‌پی فعلی",
                onClick = onRegisterCurrentIp,
                modifier = Modifier.fillMaxWidth(),
                variant = TacticalButtonVariant.SECONDARY,
                isLoading = uiState.isIpBusy,
                icon = Icons.Rounded.Wifi,
                height = 44.dp
            )
        }

        Text("حالت مسیریابی DNS", style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
        // One card per DnsMode entry in declaration order, so a mode added to the enum appears
        // here with its titleFa, badgeFa and subtitleFa.
        DnsMode.entries.forEach { mode ->
            val selected = uiState.prefs.dnsMode == mode
            // clip comes before clickable so the press ripple stays inside the 20dp rounded
            // corners. A tap only reports the mode, and the highlight moves once
            // uiState.prefs.dnsMode changes.
            NitroCard(
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { onSelectDnsMode(mode) },
                borderColor = if (selected) NitroColors.emerald else NitroColors.borderSubtle,
                contentPadding = 14.dp
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) lets a long title wrap instead of pushing the badge out of the
                    // row.
                    Text(mode.titleFa, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = NitroColors.textPrimary)
                    BadgeStatus(mode.badgeFa, if (selected) BadgeTone.EMERALD else BadgeTone.MUTED)
                }
                Spacer(Modifier.height(4.dp))
                Text(mode.subtitleFa, style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
            }
        }
        // Leaves space below the last mode card, so it doesn't sit flush against the bottom edge
        // when scrolled to the end.
        Spacer(Modifier.height(8.dp))
    }
}

/** One counter of the VPN status, its number in Persian digits. */
@Composable
private fun StatCell(label: String, value: Long) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // toString gives ASCII digits, which toPersianDigits then converts. A Long counter prints
        // in full, however large.
        Text(PhoneNormalizer.toPersianDigits(value.toString()), style = MaterialTheme.typography.titleMedium, color = NitroColors.textPrimary)
        Text(label, style = MaterialTheme.typography.labelSmall, color = NitroColors.textMuted)
    }
}
