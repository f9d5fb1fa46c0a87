/*
 * Renders the main screen's body by picking one of four screens from the selected tab and wiring
 * each screen's user events to the view model. The class is built with the shared tab state,
 * dashboard and VPN state holders, the view model, a context and the VPN toggle. `invoke` reads
 * those `State` values during composition, so a change to any of them recomposes the body. Each
 * branch builds remembered callbacks that forward events to the view model. The only navigation
 * decided here is Home's jump to Plans, which writes to the shared tab state.
 */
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
     * As an `operator invoke`, the instance is called like a composable function, taking the
     * scaffold's inner padding.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The background comes after `padding`, so the inset area supplied by the scaffold is not
        // painted with the obsidian colour.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(NitroColors.obsidianBg),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading `selectedTab.value` here subscribes this composition to the tab, so
            // assigning a new tab swaps the rendered branch.
            when (selectedTab.value) {
                MainTab.HOME -> {
                    val state = uiState.value
                    val vpn = vpnStatus.value
                    // `remember(vm)` keeps the same lambda instance across recompositions, so the
                    // screen gets stable parameters; a different view model instance rebuilds it.
                    val onRegisterIp = remember(vm) { { vm.registerCurrentIp() } }
                    val onPing = remember(vm) { { vm.runPingTest() } }
                    // The context is a key as well, so a new context yields a new lambda and
                    // `setDnsMode` is not handed an earlier one.
                    val onDns = remember(vm, context) { { mode: DnsMode -> vm.setDnsMode(context, mode) } }
                    val onGoPlans = remember(selectedTab) { { selectedTab.value = MainTab.PLANS } }
                    HomeScreen(
                        state,
                        vpn,
                        triggerVpnToggle,
                        onRegisterIp,
                        onPing,
                        onDns,
                        onGoPlans
                    )
                }

                MainTab.DEVICES -> {
                    val state = uiState.value
                    val onRegisterIp = remember(vm) { { vm.registerCurrentIp() } }
                    val onManual = remember(vm) { { ip: String, label: String -> vm.registerManualIp(ip, label) } }
                    val onDeleteIp = remember(vm) { { ipId: Long -> vm.deleteRegisteredIp(ipId) } }
                    // This is the same guest-to-auth action that the Plans tab wires as `onLogin`.
                    val onLogin = remember(vm) { { vm.openAuthFromGuest() } }
                    DevicesScreen(state, onRegisterIp, onManual, onDeleteIp, onLogin)
                }

                MainTab.SUPPORT -> {
                    val state = uiState.value
                    val onRefresh = remember(vm) { { vm.refreshSupportData() } }
                    val onCreateTicket =
                        remember(vm) { { subject: String, department: String, message: String -> vm.createTicket(subject, department, message) } }
                    val onReplyTicket =
                        remember(vm) { { ticketId: Long, message: String -> vm.replyTicket(ticketId, message) } }
                    val onClose = remember(vm) { { id: Long -> vm.closeTicket(id) } }
                    val onDomain = remember(vm) { { domain: String -> vm.submitDomainRequest(domain) } }
                    val onUrl = remember(vm) { { url: String -> vm.openUrl(url) } }
                    SupportScreen(state, onRefresh, onCreateTicket, onReplyTicket, onClose, onDomain, onUrl)
                }

                MainTab.PLANS -> {
                    val state = uiState.value
                    val onPlan = remember(vm) { { plan: PlanDto -> vm.openCheckout(plan) } }
                    val onDismiss = remember(vm) { { vm.dismissCheckout() } }
                    val onCoupon = remember(vm) { { code: String, planId: String -> vm.checkCoupon(code, planId) } }
                    val onBuy = remember(vm) {
                        { planId: String, code: String, gateway: String, receipt: String -> vm.submitPurchase(planId, code.ifBlank { null }, gateway, receipt.ifBlank { null }) }
                    }
                    val onMarket = remember(vm) { { plan: PlanDto -> vm.launchMarketPurchase(plan) } }
                    val onTrial = remember(vm) { { code: String -> vm.redeemTrialCoupon(code) } }
                    // `logout` needs the context, so it is keyed on both `vm` and `context`, like
                    // the DNS callback.
                    val onLogout = remember(vm, context) { { vm.logout(context) } }
                    val onLogin =
                        remember(vm) { { vm.openAuthFromGuest() } }
                    PlansScreen(state, onPlan, onDismiss, onCoupon, onBuy, onMarket, onTrial, onLogout, onLogin)
                }
            }
        }
    }
}
