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
import ir.selvora.app.data.model.PlanDto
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
internal class SelvoRaRootContent(
    private val selectedTab: MutableState<MainTab>,
    private val uiState: State<DashboardUiState>,
    private val vpnStatus: State<VpnStatus>,
    private val vm: MainViewModel,
    private val context: Context,
    private val triggerVpnToggle: () -> Unit,
) {

    /**
     * Reading each State's value here, during composition, is what makes Compose recompose this
     * content whenever the tab, dashboard state or VPN status changes.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Padding comes before background, so the obsidian fill covers only the area inside the
        // insets, not the scaffold's padded edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(NitroColors.obsidianBg),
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
                    val onPing = remember(vm) { { vm.runPingTest() } }
                    // Keyed on context as well, because the lambda captures it and must not keep
                    // an outdated one.
                    val onDns = remember(vm, context) { { m: DnsMode -> vm.setDnsMode(context, m) } }
                    // Writing the shared tab state moves the user to Plans, which recomposes this
                    // Box into the PLANS branch.
                    val onGoPlans = remember(selectedTab) { { selectedTab.value = MainTab.PLANS } }
                    HomeScreen(
                        s,
                        v,
                        triggerVpnToggle,
                        onReg,
                        onPing,
                        onDns,
                        onGoPlans
                    )
                }

                MainTab.DEVICES -> {
                    val s = uiState.value
                    val onReg = remember(vm) { { vm.registerCurrentIp() } }
                    val onManual = remember(vm) { { ip: String, label: String -> vm.registerManualIp(ip, label) } }
                    val onDel = remember(vm) { { n: Long -> vm.deleteRegisteredIp(n) } }
                    val onLogin = remember(vm) { { vm.openAuthFromGuest() } }
                    DevicesScreen(s, onReg, onManual, onDel, onLogin)
                }

                MainTab.SUPPORT -> {
                    val s = uiState.value
                    val onRefresh = remember(vm) { { vm.refreshSupportData() } }
                    val onSend =
                        remember(vm) { { t: String, d: String, b: String -> vm.createTicket(t, d, b) } }
                    val onMsg =
                        remember(vm) { { id: Long, t: String -> vm.replyTicket(id, t) } }
                    val onClose = remember(vm) { { id: Long -> vm.closeTicket(id) } }
                    val onDomain = remember(vm) { { domain: String -> vm.submitDomainRequest(domain) } }
                    val onUrl = remember(vm) { { url: String -> vm.openUrl(url) } }
                    SupportScreen(s, onRefresh, onSend, onMsg, onClose, onDomain, onUrl)
                }

                MainTab.PLANS -> {
                    val s = uiState.value
                    val onPlan = remember(vm) { { p: PlanDto -> vm.openCheckout(p) } }
                    val onDismiss = remember(vm) { { vm.dismissCheckout() } }
                    val onCoupon = remember(vm) { { c: String, p: String -> vm.checkCoupon(c, p) } }
                    val onBuy = remember(vm) {
                        { p: String, code: String, gateway: String, receipt: String -> vm.submitPurchase(p, code.ifBlank { null }, gateway, receipt.ifBlank { null }) }
                    }
                    val onMarket = remember(vm) { { p: PlanDto -> vm.launchMarketPurchase(p) } }
                    val onTrial = remember(vm) { { c: String -> vm.redeemTrialCoupon(c) } }
                    // Context is a key here for the same reason as in onDns: logout receives the
                    // captured context.
                    val onLo = remember(vm, context) { { vm.logout(context) } }
                    val onLogin =
                        remember(vm) { { vm.openAuthFromGuest() } }
                    PlansScreen(s, onPlan, onDismiss, onCoupon, onBuy, onMarket, onTrial, onLo, onLogin)
                }
            }
        }
    }
}
