/*
 * Holds the app's auth and dashboard state as two StateFlows and pushes one-off toasts and URLs to
 * open through buffered SharedFlows. The init block starts collectors for stored preferences and
 * network changes, then fetches the public config and runs a ping test. Preference changes drive
 * profile loading, and network changes can re-run the ping and re-register the IP. Most user
 * actions check their input synchronously, then launch a viewModelScope coroutine that sets a busy
 * flag, calls NitroRepository, and on ApiResult.Success or Error clears the flag, updates state
 * and emits a toast. VPN actions send Intents to DnsVpnService and read its state from
 * VpnStateHolder rather than keeping their own.
 */
package ir.selvora.app.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.selvora.app.data.local.UserPrefs
import ir.selvora.app.data.model.DnsMode
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.data.network.ConnectivityMonitor
import ir.selvora.app.data.network.NetworkSnapshot
import ir.selvora.app.data.network.NetworkTransportKind
import ir.selvora.app.data.remote.ApiResult
import ir.selvora.app.data.repository.NitroRepository
import ir.selvora.app.service.DnsVpnService
import ir.selvora.app.service.VpnConnectionState
import ir.selvora.app.service.VpnStateHolder
import ir.selvora.app.service.VpnStatus
import ir.selvora.app.util.PhoneNormalizer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Built through the nested Factory, which passes in the repository and connectivity monitor.
 */
class MainViewModel(
    private val repository: NitroRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) : ViewModel() {

    /**
     * Phone and OTP input, busy flag, error text, test hint and resend countdown. verifyOtp and
     * logout replace it with a fresh AuthUiState rather than copying it.
     */
    private val _authState = MutableStateFlow(AuthUiState())
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    /**
     * Each write goes through update with copy, which retries on contention, so coroutines that
     * finish at the same time do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    /**
     * Read-only here. VPN decisions below read its current value at call time instead of
     * collecting it.
     */
    val vpnStatus: StateFlow<VpnStatus> = VpnStateHolder.status

    /**
     * Has no replay, so toasts emitted while nothing collects are lost. tryEmit never suspends and
     * drops a toast when all 8 buffer slots are full.
     */
    private val _toasts = MutableSharedFlow<UiToast>(extraBufferCapacity = 8)
    val toasts: SharedFlow<UiToast> = _toasts.asSharedFlow()

    /** URLs the UI should open (e.g. payment redirects). */
    private val _openUrlEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Fed by submitPurchase redirects and openUrl, which only passes https links.
     */
    val openUrlEvents: SharedFlow<String> = _openUrlEvents.asSharedFlow()

    /**
     * Kept so a new OTP request cancels any running countdown before starting another.
     */
    private var cooldownJob: Job? = null

    /**
     * Each call launches its own coroutine, so the constructor returns at once. The collectors are
     * started before the first ping and config fetch.
     */
    init {
        observePreferences()
        observeNetworkChanges()
        refreshPublicConfig()
        runPingTest()
    }

    /**
     * Runs for the whole life of the view model. collectLatest cancels the handler of an older
     * prefs value when a newer one arrives.
     */
    private fun observePreferences() {
        viewModelScope.launch {
            // refreshProfile launches its own coroutine, so a newer prefs value cancelling this
            // block does not cancel the refresh.
            repository.prefsFlow.collectLatest { prefs -> handlePreferences(prefs) }
        }
    }

    /**
     * Refreshes the profile when a non-blank token is new or no profile is loaded yet, and clears
     * the profile when the token is blank. For example, a token change from "a" to "b" refreshes,
     * and the same token with a profile already present does nothing.
     */
    private suspend fun handlePreferences(prefs: UserPrefs) {
        // Must be read before the update below overwrites prefs, or the comparison would always
        // see equal tokens.
        val prevToken = _uiState.value.prefs.token
        _uiState.update { it.copy(isPrefsLoaded = true, prefs = prefs) }
        when {
            prefs.token.isNotBlank() && (prefs.token != prevToken || _uiState.value.profile == null) ->
                refreshProfile()
            prefs.token.isBlank() ->
                _uiState.update { it.copy(profile = null) }
        }
    }

    /** Re-tests DNS ping and refreshes the profile when the network changes. */
    private fun observeNetworkChanges() {
        viewModelScope.launch {
            connectivityMonitor.observeNetworkChanges()
                .distinctUntilChanged()
                .debounce(700)
                .collectLatest { handleNetworkSnapshot(it) }
        }
    }

    /**
     * Stores transport and connectivity first, so the UI updates even when the rest is skipped. A
     * disconnected snapshot stops here.
     */
    private suspend fun handleNetworkSnapshot(snapshot: NetworkSnapshot) {
        val prevTransport = _uiState.value.networkTransport
        _uiState.update { it.copy(networkTransport = snapshot.transport, isNetworkConnected = snapshot.isConnected) }
        if (!snapshot.isConnected) return
        // A stored transport of NONE marks this as the first known network. init has already
        // pinged, so the ping and re-registration are skipped for it.
        val isFirstTransport = prevTransport == NetworkTransportKind.NONE
        // Read after the update, so it already holds the new transport and connectivity.
        val state = _uiState.value
        if (state.prefs.token.isNotBlank()) {
            // The silent refresh shows no spinner and no error toast while the network changes.
            refreshProfile(silent = true)
            // The public IP may have changed with the transport, so register it again while the VPN is up.
            if (!isFirstTransport && prevTransport != snapshot.transport) {
                val vpn = vpnStatus.value
                // Example: WIFI to CELLULAR while CONNECTED with auto-register on refreshes the
                // profile, registers the IP and pings. NONE to WIFI only refreshes the profile.
                if (state.prefs.autoRegisterOnConnect &&
                    (vpn.state == VpnConnectionState.CONNECTED || vpn.state == VpnConnectionState.CONNECTING)
                ) {
                    registerCurrentIp()
                }
            }
        }
        // Runs even without a token, so guests also see fresh latency after a transport change.
        if (!isFirstTransport) {
            runPingTest()
        }
    }

    // ============ Auth ============

    /** Normalizes digits and keeps only digits and '+' in the phone field. */
    fun onPhoneChanged(raw: String) {
        // Non-digit characters other than '+' are dropped, and the result is cut to 14 characters.
        // For example, the filter turns "0912 345-6789" into "09123456789".
        val cleaned = PhoneNormalizer.normalizeDigits(raw)
            .filter { it.isDigit() || it == '+' }
            .take(14)
        // Any edit clears the previous error so it does not stay beside corrected input.
        _authState.update { it.copy(phoneInput = cleaned, errorMessage = null) }
    }

    /** Normalizes digits and keeps at most six of them. */
    fun onOtpChanged(raw: String) {
        val cleaned = PhoneNormalizer.normalizeDigits(raw).filter { it.isDigit() }.take(6)
        _authState.update { it.copy(otpInput = cleaned, errorMessage = null) }
    }

    /**
     * Does nothing when the server sent no test hint.
     */
    fun fillTestOtpHint() {
        _authState.value.testOtpHint?.let { hint ->
            _authState.update { it.copy(otpInput = hint, errorMessage = null) }
        }
    }

    /** Returns to the phone step without losing the entered number. */
    fun editPhoneNumber() {
        // phoneInput is left out of the copy, so the number survives the return to the phone step.
        _authState.update {
            it.copy(otpSent = false, otpInput = "", testOtpHint = null, errorMessage = null)
        }
    }

    /**
     * Sends the normalized number to the server. On success it moves to the OTP step, fills in any
     * test hint and starts a 30-second resend countdown.
     */
    fun requestOtp() {
        val phone = PhoneNormalizer.normalizeIranPhone(_authState.value.phoneInput)
        // Invalid numbers are rejected before any request, and isBusy is never set for them.
        if (phone == null) {
            _authState.update { it.copy(errorMessage = "شماره موبایل معتبر وارد کنید (مثال: 09123456789)") }
            return
        }
        viewModelScope.launch {
            // The input is replaced with the normalized number, so verifyOtp later normalizes a
            // value already in that form.
            _authState.update { it.copy(isBusy = true, errorMessage = null, phoneInput = phone) }
            when (val result = repository.requestOtp(phone)) {
                is ApiResult.Success -> {
                    val hint = result.data.testOtpHint
                    _authState.update {
                        it.copy(
                            isBusy = false,
                            otpSent = true,
                            testOtpHint = hint,
                            otpInput = hint.orEmpty(),
                            errorMessage = null,
                        )
                    }
                    // The countdown starts only after a successful request, so a failed request
                    // leaves resend available.
                    startResendCooldown(30)
                }
                is ApiResult.Error -> _authState.update { it.copy(isBusy = false, errorMessage = result.message) }
            }
        }
    }

    /**
     * Checks the phone again and needs exactly six digits after trimming. For example, " 12345 "
     * trims to five characters and is rejected without a request.
     */
    fun verifyOtp() {
        val phone = PhoneNormalizer.normalizeIranPhone(_authState.value.phoneInput)
        val code = PhoneNormalizer.normalizeDigits(_authState.value.otpInput).trim()
        if (phone == null || code.length != 6 || !code.all { it.isDigit() }) {
            _authState.update { it.copy(errorMessage = "کد تایید ۶ رقمی را کامل وارد کنید") }
            return
        }
        viewModelScope.launch {
            _authState.update { it.copy(isBusy = true, errorMessage = null) }
            when (val result = repository.verifyOtp(phone, code)) {
                is ApiResult.Success -> {
                    // Resets busy, OTP, hint and countdown fields in one step and keeps only the
                    // normalized phone.
                    _authState.value = AuthUiState(phoneInput = phone)
                    // The profile comes straight from the verify response, so the dashboard has
                    // data before any prefs-driven refresh.
                    _uiState.update { state -> state.copy(profile = result.data.toProfile()) }
                    val welcome = if (result.data.isNewUser) {
                        "خوش آمدید! ۲۴ ساعت اشتراک تست نامحدود برای شما فعال شد."
                    } else {
                        "با موفقیت وارد حساب کاربری شدید و آی‌پی شما ثبت شد."
                    }
                    // The welcome text depends on isNewUser from the response.
                    _toasts.tryEmit(UiToast.Success(welcome))
                    // Pings again so latency reflects the newly signed-in session.
                    runPingTest()
                }
                is ApiResult.Error -> _authState.update { it.copy(isBusy = false, errorMessage = result.message) }
            }
        }
    }

    // ============ Guest / session ============

    fun continueAsGuest() {
        // Only sets guest mode and confirms with a toast. Any screen change comes from the
        // resulting prefs.
        viewModelScope.launch {
            repository.enterGuestMode()
            _toasts.tryEmit(UiToast.Success("حالت تست سریع DNS فعال شد"))
        }
    }

    fun openAuthFromGuest() {
        viewModelScope.launch { repository.exitGuestMode() }
    }

    /**
     * Sends the stop intent first, without waiting for the service, then clears the session in the
     * repository and resets both states.
     */
    fun logout(context: Context) {
        viewModelScope.launch {
            stopVpn(context)
            repository.logout()
            _authState.value = AuthUiState()
            // Clears the profile at once instead of waiting for the blank-token branch in
            // handlePreferences.
            _uiState.update { it.copy(profile = null) }
            _toasts.tryEmit(UiToast.Success("از حساب کاربری خارج شدید"))
        }
    }

    // ============ Data refresh ============

    fun refreshPublicConfig() {
        viewModelScope.launch {
            // Errors are ignored, and config keeps its previous value.
            when (val result = repository.fetchPublicConfig()) {
                is ApiResult.Success -> _uiState.update { it.copy(config = result.data) }
                is ApiResult.Error -> Unit
            }
        }
    }

    /**
     * Launches on its own so callers, including the cancellable prefs collector, never wait for
     * the network call.
     */
    fun refreshProfile(silent: Boolean = false) {
        viewModelScope.launch { loadProfile(silent) }
    }

    /**
     * With silent set, no loading flag is shown and no error toast is emitted. Unauthorized errors
     * never produce a toast.
     */
    private suspend fun loadProfile(silent: Boolean) {
        if (!silent) _uiState.update { it.copy(isProfileLoading = true) }
        when (val result = repository.fetchProfile()) {
            is ApiResult.Success -> _uiState.update { it.copy(profile = result.data, isProfileLoading = false) }
            is ApiResult.Error -> {
                _uiState.update { it.copy(isProfileLoading = false) }
                if (!silent && !result.isUnauthorized) {
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /**
     * The busy check comes before launch. viewModelScope starts on the main thread right away, so
     * a call from the main thread sets the flag before a second call can pass the check.
     */
    fun runPingTest() {
        if (_uiState.value.isPingBusy) return
        viewModelScope.launch {
            _uiState.update { it.copy(isPingBusy = true) }
            val result = repository.measurePing()
            // The busy flag is cleared in the same update that stores the result.
            _uiState.update { it.copy(latency = result, isPingBusy = false) }
        }
    }

    /**
     * The default label is computed on each call that does not pass one.
     */
    fun registerCurrentIp(label: String = NitroRepository.defaultDeviceLabel()) {
        viewModelScope.launch {
            _uiState.update { it.copy(isIpBusy = true) }
            when (val result = repository.registerCurrentOrCustomIp(deviceLabel = label)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = result.data.toProfile(), isIpBusy = false) }
                    // Shows registeredIp when present, otherwise currentIp, otherwise an empty
                    // string.
                    val ip = result.data.registeredIp ?: result.data.currentIp.orEmpty()
                    _toasts.tryEmit(UiToast.Success("آی‌پی $ip با موفقیت ثبت و هماهنگ‌سازی شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isIpBusy = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /** Registers a manually entered public IPv4 address under a device label. */
    fun registerManualIp(rawIp: String, label: String) {
        // Digits are normalized and whitespace trimmed before validation, and the request uses
        // that cleaned value.
        val ip = PhoneNormalizer.normalizeDigits(rawIp).trim()
        if (!PhoneNormalizer.isValidPublicIpv4(ip)) {
            _toasts.tryEmit(UiToast.Error("آی‌پی پابلیک IPv4 معتبر وارد کنید (مثلاً 203.0.113.18)"))
            return
        }
        // A blank label falls back to a fixed default label.
        val deviceLabel = label.trim().ifBlank { "مودم خانه / کنسول PS5" }
        viewModelScope.launch {
            _uiState.update { it.copy(isIpBusy = true) }
            when (val result = repository.registerCurrentOrCustomIp(customIp = ip, deviceLabel = deviceLabel)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = result.data.toProfile(), isIpBusy = false) }
                    _toasts.tryEmit(UiToast.Success("آی‌پی $ip برای «$deviceLabel» ثبت شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isIpBusy = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /**
     * Shares isIpBusy with the register actions, so only one flag covers every IP operation.
     */
    fun deleteRegisteredIp(ipId: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(isIpBusy = true) }
            when (val result = repository.deleteIp(ipId)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = result.data.toProfile(), isIpBusy = false) }
                    _toasts.tryEmit(UiToast.Success("آی‌پی از فهرست دستگاه‌ها حذف شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isIpBusy = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    // ============ Payments ============

    fun openCheckout(plan: PlanDto) {
        // Instant demo applies only outside market builds and only when the payment methods allow
        // it. It purchases at once and never sets checkoutPlan.
        if (!_uiState.value.isMarketBuild && _uiState.value.paymentMethods.instantDemo) {
            // Instant demo payments skip the checkout sheet.
            submitPurchase(plan.id, couponCode = null, gateway = "instant_demo", receiptInfo = null)
            // Returns before the sheet state is touched, so checkoutPlan stays null on this path.
            return
        }
        // Opening a plan clears any coupon or coupon error left from an earlier checkout.
        _uiState.update {
            it.copy(checkoutPlan = plan, appliedCoupon = null, couponError = null)
        }
    }

    /** Shows which SKU the in-app market purchase would use for the plan. */
    fun launchMarketPurchase(plan: PlanDto) {
        // Only hyphens are replaced. A plan id "pro-30" with a blank marketSku gives
        // "selvora_pro_30".
        val sku = plan.marketSku.ifBlank { "selvora_${plan.id.replace('-', '_')}" }
        // Only a toast is emitted with the SKU, and no state changes.
        val storeName = "کافه‌بازار"
        _toasts.tryEmit(
            UiToast.Success("پرداخت درون‌برنامه‌ای $storeName برای SKU $sku آماده اتصال به کلید RSA مارکت است"),
        )
    }

    /** Verifies a market purchase token with the server and updates the profile on success. */
    fun verifyMarketPurchase(sku: String, purchaseToken: String) {
        // The market id sent with every verification is fixed.
        val market = "bazaar"
        viewModelScope.launch {
            // purchasingPlanId holds the SKU while verification runs and is cleared on both outcomes.
            _uiState.update { it.copy(purchasingPlanId = sku) }
            when (val result = repository.verifyMarketPurchase(market, sku, purchaseToken)) {
                is ApiResult.Success -> {
                    // checkoutPlan is cleared only on success, so the checkout stays open after an
                    // error.
                    _uiState.update { it.copy(purchasingPlanId = null, checkoutPlan = null, profile = result.data.toProfile()) }
                    _toasts.tryEmit(UiToast.Success(result.data.messageFa.ifBlank { "خرید درون‌برنامه‌ای تایید شد!" }))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(purchasingPlanId = null) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /**
     * Resets the sheet and all coupon fields together.
     */
    fun dismissCheckout() {
        _uiState.update {
            it.copy(checkoutPlan = null, appliedCoupon = null, couponError = null, isCouponBusy = false)
        }
    }

    /**
     * A blank code sets an error and clears any applied coupon without a request.
     */
    fun checkCoupon(code: String, planId: String) {
        val trimmed = code.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(couponError = "کد تخفیف را وارد کنید", appliedCoupon = null) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isCouponBusy = true, couponError = null) }
            when (val result = repository.checkCoupon(trimmed, planId)) {
                is ApiResult.Success -> _uiState.update {
                    // If valid is true, the response becomes appliedCoupon with no error. If valid
                    // is false and error is null, the default message is shown and appliedCoupon
                    // is null.
                    it.copy(
                        isCouponBusy = false,
                        appliedCoupon = result.data.takeIf { r -> r.valid },
                        couponError = if (result.data.valid) null else (result.data.error ?: "کد تخفیف نامعتبر است"),
                    )
                }
                is ApiResult.Error -> _uiState.update {
                    // A transport or server error also drops a previously applied coupon.
                    it.copy(isCouponBusy = false, couponError = result.message, appliedCoupon = null)
                }
            }
        }
    }

    /**
     * Used by the checkout sheet and by the instant demo path. It clears checkout and coupon state
     * only on success.
     */
    fun submitPurchase(planId: String, couponCode: String?, gateway: String, receiptInfo: String?) {
        viewModelScope.launch {
            // purchasingPlanId marks which plan has a purchase in flight.
            _uiState.update { it.copy(purchasingPlanId = planId) }
            when (val result = repository.purchasePlan(planId, couponCode, gateway, receiptInfo)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            purchasingPlanId = null,
                            checkoutPlan = null,
                            appliedCoupon = null,
                            couponError = null,
                            profile = result.data.toProfile(),
                        )
                    }
                    _toasts.tryEmit(UiToast.Success(result.data.messageFa.ifBlank { "درخواست پرداخت ثبت شد!" }))
                    // A non-blank redirect URL goes to openUrlEvents for the UI to open. It is not
                    // passed through openUrl's https check.
                    result.data.redirectUrl?.takeIf { it.isNotBlank() }?.let {
                        _openUrlEvents.tryEmit(it)
                    }
                }
                is ApiResult.Error -> {
                    // checkoutPlan stays set on error, so the sheet remains open for another try.
                    _uiState.update { it.copy(purchasingPlanId = null) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    // ============ Trial coupons ============

    fun redeemTrialCoupon(code: String) {
        // Blank codes are rejected with a toast before any request.
        val trimmed = code.trim()
        if (trimmed.isBlank()) {
            _toasts.tryEmit(UiToast.Error("کد هدیه تست را وارد کنید"))
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isRedeemingTrialCode = true) }
            when (val result = repository.redeemTrialCoupon(trimmed)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isRedeemingTrialCode = false, profile = result.data.toProfile()) }
                    _toasts.tryEmit(UiToast.Success(result.data.messageFa.ifBlank { "ساعت هدیه تست فعال شد!" }))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isRedeemingTrialCode = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    // ============ Announcements ============

    fun dismissAnnouncement(version: Int) {
        // Only stores the version. Any change the UI shows follows from the prefs flow.
        viewModelScope.launch { repository.setDismissedAnnouncementVersion(version) }
    }

    fun openUrl(url: String) {
        val target = url.trim()
        if (target.startsWith("https://", ignoreCase = true)) {
            _openUrlEvents.tryEmit(target)
        }
    }

    // ============ Support tickets ============

    fun refreshSupportData() {
        // Needs a token. The two loads run in separate coroutines with separate busy flags, so
        // neither waits for the other.
        if (_uiState.value.prefs.token.isBlank()) return
        loadTickets()
        loadDomainRequests()
    }

    fun loadTickets() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTicketsBusy = true) }
            when (val result = repository.fetchTickets()) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(isTicketsBusy = false, tickets = result.data.tickets)
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isTicketsBusy = false) }
                    // Unauthorized and 404 responses leave the list as it was without a toast.
                    if (!result.isUnauthorized && result.statusCode != 404) {
                        _toasts.tryEmit(UiToast.Error(result.message))
                    }
                }
            }
        }
    }

    fun createTicket(subject: String, department: String, message: String) {
        val cleanSubject = subject.trim()
        val cleanMessage = message.trim()
        // Counted after trimming. For example, a subject "Hi" (2 characters) or a message "test"
        // (4) is rejected.
        if (cleanSubject.length < 3 || cleanMessage.length < 5) {
            _toasts.tryEmit(UiToast.Error("موضوع و متن تیکت را کامل وارد کنید"))
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isTicketSubmitting = true) }
            when (val result = repository.createTicket(cleanSubject, department, cleanMessage)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isTicketSubmitting = false,
                            tickets = listOf(result.data.ticket) + it.tickets,
                        )
                    }
                    _toasts.tryEmit(UiToast.Success("تیکت شما ثبت و به پشتیبانی ارسال شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isTicketSubmitting = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /**
     * Replaces the ticket with the same id by the server's copy. If no ticket matches, the list
     * stays the same.
     */
    fun replyTicket(ticketId: Long, message: String) {
        val cleanMessage = message.trim()
        if (cleanMessage.isBlank()) {
            _toasts.tryEmit(UiToast.Error("متن پاسخ را وارد کنید"))
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isTicketSubmitting = true) }
            when (val result = repository.replyTicket(ticketId, cleanMessage)) {
                is ApiResult.Success -> {
                    _uiState.update { state ->
                        val updated = state.tickets.map {
                            if (it.id == ticketId) result.data.ticket else it
                        }
                        state.copy(isTicketSubmitting = false, tickets = updated)
                    }
                    _toasts.tryEmit(UiToast.Success("پاسخ شما ارسال شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isTicketSubmitting = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    /**
     * Uses the same busy flag and replace-by-id merge as replyTicket.
     */
    fun closeTicket(ticketId: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(isTicketSubmitting = true) }
            when (val result = repository.closeTicket(ticketId)) {
                is ApiResult.Success -> {
                    _uiState.update { state ->
                        val updated = state.tickets.map {
                            if (it.id == ticketId) result.data.ticket else it
                        }
                        state.copy(isTicketSubmitting = false, tickets = updated)
                    }
                    _toasts.tryEmit(UiToast.Success("تیکت بسته شد"))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isTicketSubmitting = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    // ============ Domain unlock requests ============

    fun loadDomainRequests() {
        viewModelScope.launch {
            _uiState.update { it.copy(isDomainRequestsBusy = true) }
            when (val result = repository.fetchDomainRequests()) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(isDomainRequestsBusy = false, domainRequests = result.data.requests)
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isDomainRequestsBusy = false) }
                    // Same silent cases as loadTickets: unauthorized and 404.
                    if (!result.isUnauthorized && result.statusCode != 404) {
                        _toasts.tryEmit(UiToast.Error(result.message))
                    }
                }
            }
        }
    }

    fun submitDomainRequest(domainOrGame: String) {
        val clean = domainOrGame.trim()
        // Requires at least 3 characters after trimming.
        if (clean.length < 3) {
            _toasts.tryEmit(UiToast.Error("نام دامنه یا بازی معتبر وارد کنید (مثال: api.openai.com)"))
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isDomainSubmitting = true) }
            when (val result = repository.createDomainRequest(clean)) {
                is ApiResult.Success -> {
                    _uiState.update { state ->
                        val updated = listOf(result.data.request) +
                            state.domainRequests.filter { it.id != result.data.request.id }
                        state.copy(isDomainSubmitting = false, domainRequests = updated)
                    }
                    _toasts.tryEmit(UiToast.Success(result.data.messageFa.ifBlank { "درخواست دامنه ثبت شد" }))
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isDomainSubmitting = false) }
                    _toasts.tryEmit(UiToast.Error(result.message))
                }
            }
        }
    }

    // ============ Settings ============

    fun setAutoRegisterOnConnect(enabled: Boolean) {
        viewModelScope.launch { repository.setAutoRegisterOnConnect(enabled) }
    }

    /**
     * Saves the mode first. A running or starting VPN is told to switch right away. Otherwise the
     * saved mode reaches the service through prefs.dnsMode in onVpnConsentGranted on the next
     * start.
     */
    fun setDnsMode(context: Context, mode: DnsMode) {
        viewModelScope.launch {
            repository.setDnsMode(mode)
            val state = vpnStatus.value.state
            val isActive = state == VpnConnectionState.CONNECTED ||
                state == VpnConnectionState.CONNECTING
            if (isActive) {
                val intent = Intent(context, DnsVpnService::class.java).apply {
                    action = DnsVpnService.ACTION_UPDATE_MODE
                    putExtra(DnsVpnService.EXTRA_DNS_MODE, mode.id)
                }
                // A plain startService call, since this branch only runs while the VPN is
                // CONNECTED or CONNECTING.
                context.startService(intent)
            }
        }
    }

    // ============ VPN ============

    fun toggleVpn(context: Context, onNeedVpnConsent: (Intent) -> Unit) {
        // CONNECTED or CONNECTING counts as on, so a tap during connecting stops it.
        val state = vpnStatus.value.state
        if (state == VpnConnectionState.CONNECTED || state == VpnConnectionState.CONNECTING) {
            stopVpn(context)
            return
        }
        // VpnService.prepare returns null when consent is already held. Otherwise the caller must
        // launch the returned intent and call onVpnConsentGranted once it is accepted.
        val consentIntent = VpnService.prepare(context)
        if (consentIntent != null) {
            onNeedVpnConsent(consentIntent)
        } else {
            onVpnConsentGranted(context)
        }
    }

    /**
     * Called once VPN consent is available. Starts the DNS service and, if the user is
     * logged in with auto-register enabled, registers the current IP.
     */
    fun onVpnConsentGranted(context: Context) {
        val state = vpnStatus.value.state
        // Guards against a second start, for example when consent is granted after the VPN already
        // began connecting.
        if (state == VpnConnectionState.CONNECTED || state == VpnConnectionState.CONNECTING) return

        // The mode and token come from the prefs last stored by handlePreferences.
        val prefs = _uiState.value.prefs
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = DnsVpnService.ACTION_START_DNS_VPN
            putExtra(DnsVpnService.EXTRA_DNS_MODE, prefs.dnsMode.id)
        }
        // ContextCompat uses startForegroundService on platform versions that need it and
        // startService on older ones.
        ContextCompat.startForegroundService(context, intent)

        // Registration starts right away and does not wait for the service to report CONNECTED.
        if (prefs.token.isNotBlank() && prefs.autoRegisterOnConnect) {
            viewModelScope.launch {
                _uiState.update { it.copy(isIpBusy = true) }
                when (val result = repository.registerCurrentOrCustomIp()) {
                    is ApiResult.Success -> _uiState.update {
                        it.copy(isIpBusy = false, profile = result.data.toProfile())
                    }
                    is ApiResult.Error -> {
                        _uiState.update { it.copy(isIpBusy = false) }
                        // Other errors only clear the busy flag and show no toast.
                        if (result.statusCode == 403) {
                            // Only access-denied errors are shown here.
                            _toasts.tryEmit(UiToast.Error(result.message))
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the stop action without checking the current state and returns at once. The status
     * changes later through VpnStateHolder.
     */
    fun stopVpn(context: Context) {
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = DnsVpnService.ACTION_STOP_DNS_VPN
        }
        context.startService(intent)
    }

    private fun startResendCooldown(seconds: Int) {
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch { runResendCooldown(seconds) }
    }

    /**
     * Counts down to zero inclusive with a one-second delay between values and none after zero.
     * For seconds = 3 it writes 3, 2, 1, 0 over about three seconds.
     */
    private suspend fun runResendCooldown(seconds: Int) {
        var remaining = seconds
        while (remaining >= 0) {
            _authState.update { it.copy(resendCooldownSec = remaining) }
            if (remaining > 0) delay(1000)
            remaining--
        }
    }

    class Factory(
        private val repository: NitroRepository,
        private val connectivityMonitor: ConnectivityMonitor,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always builds a
         * MainViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(repository, connectivityMonitor) as T
    }
}
