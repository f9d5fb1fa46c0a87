package ir.selvora.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ir.selvora.app.data.model.DnsMode
import ir.selvora.app.service.VpnStatus
import ir.selvora.app.ui.screens.DevicesScreen
import ir.selvora.app.ui.screens.HomeScreen
import ir.selvora.app.ui.screens.PlansScreen
import ir.selvora.app.ui.screens.SupportScreen
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState
import ir.selvora.app.ui.viewmodel.MainViewModel

/**
 * محتوای صفحهٔ اصلی (Home / … / Plans) بر اساس تب انتخاب‌شده.
 */
private class SelvoRaRootContent(
    private val selectedTab: MutableState<MainTab>,
    private val uiState: State<DashboardUiState>,
    private val vpnStatus: State<VpnStatus>,
    private val vm: MainViewModel,
    private val context: Context,
    private val triggerVpnToggle: () -> Unit,
) : @Composable (PaddingValues) -> Unit {

    /**
     * Reading each State's value here, during composition, is what makes Compose recompose this
     * content whenever the tab, dashboard state or VPN status changes.
     */
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Padding comes before background, so the obsidian fill covers only the area inside the
        // insets, not the scaffold's padded edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(NitroColors.ObsidianBg),
            contentAlignment = Alignment.TopStart
        ) {
            // Each branch keeps its own remembered lambdas; switching tabs drops the old branch's
            // lambdas, and they are created again when the user returns to that tab.
            when (selectedTab.value) {
                MainTab.HOME -> {
                    val s = uiState.value
                    val v = vpnStatus.value
                    // Keying on vm keeps the same lambda instance across recompositions, so
                    // HomeScreen gets equal parameters. A new instance is created only if the view
                    // model changes.
                    val onReg = remember(vm) { { vm.registerCurrentIp() } }
                    val onRegIp = remember(vm) { { ip: String -> vm.registerIp(ip) } }
                    // Keyed on context as well, because the lambda captures it and must not keep
                    // an outdated one.
                    val onDns = remember(vm, context) { { m: DnsMode -> vm.setDnsMode(context, m) } }
                    val onWarp = remember(vm) { { vm.toggleWarp() } }
                    val onCustom = remember(vm) { { vm.saveCustomDns() } }
                    // Writing the shared tab state moves the user to Plans, which recomposes this
                    // Box into the PLANS branch.
                    val onGoPlans = remember(selectedTab) { { selectedTab.value = MainTab.PLANS } }
                    HomeScreen(
                        s,
                        v,
                        triggerVpnToggle,
                        onReg,
                        onRegIp,
                        onDns,
                        onWarp,
                        onCustom,
                        onGoPlans
                    )
                }

                MainTab.DEVICES -> {
                    val s = uiState.value
                    val onReg = remember(vm) { { vm.registerCurrentIp() } }
                    val onRen = remember(vm) { { n: Long, name: String -> vm.renameIp(n, name) } }
                    val onDel = remember(vm) { { n: Long -> vm.deleteIp(n) } }
                    val onRefresh = remember(vm) { { vm.refreshDevices() } }
                    DevicesScreen(s, onReg, onRen, onDel, onRefresh)
                }

                MainTab.SUPPORT -> {
                    val s = uiState.value
                    val onBack = remember(vm) { { vm.closeTicketThread() } }
                    val onSend =
                        remember(vm) { { t: String, b: String, d: String -> vm.sendTicket(t, b, d) } }
                    val onMsg =
                        remember(vm) { { id: Long, t: String -> vm.sendTicketMessage(id, t) } }
                    val onOpen = remember(vm) { { id: Long -> vm.openTicket(id) } }
                    val onClear = remember(vm) { { id: Long -> vm.clearTicketSubmitError(id) } }
                    val onFab = remember(vm) { { visible: Boolean -> vm.setTicketsFabVisible(visible) } }
                    SupportScreen(s, onBack, onSend, onMsg, onOpen, onClear, onFab)
                }

                MainTab.PLANS -> {
                    val s = uiState.value
                    val onPlanTab = remember(vm) { { p: String -> vm.setPlanActiveTab(p) } }
                    val onLong = remember(vm) { { vm.toggleLongTermPlanExpanded() } }
                    val onTake = remember(vm) { { g: Long, p: Long -> vm.takeGiftPlan(g, p) } }
                    val onBuy = remember(vm) {
                        { p: Long, months: Int, yr: Boolean?, code: String? -> vm.buyPlan(p, months, yr, code) }
                    }
                    val onTogT = remember(vm) { { id: Long -> vm.togglePlanDescription(id) } }
                    val onTogX = remember(vm) { { c: Boolean -> vm.setResetTrafficCollapsed(c) } }
                    // Context is a key here for the same reason as in onDns: logout receives the
                    // captured context.
                    val onLo = remember(vm, context) { { vm.logout(context) } }
                    val onRefAcc =
                        remember(vm) { { vm.clearAccountRefreshDeliveryPrompt() } }
                    PlansScreen(s, onPlanTab, onLong, onTake, onBuy, onTogT, onTogX, onLo, onRefAcc)
                }
            }
        }
    }
}
