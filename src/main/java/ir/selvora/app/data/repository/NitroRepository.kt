/*
 * Sits between the screens and three sources: the local settings store, the remote API client and
 * the ping tester. Settings methods forward to the store unchanged. Each account call reads the
 * saved token fresh and returns a local 401 error when it is blank, without calling the server.
 * Otherwise it calls the client and clears stored auth when the reply is an unauthorized error. A
 * session is saved only in verifyOtp and is removed by logout and exitGuestMode, while the
 * companion holds the constant plan and ecosystem catalogues and the default device label.
 */
package ir.selvora.app.data.repository

import android.os.Build
import ir.selvora.app.data.local.SettingsDataStore
import ir.selvora.app.data.local.UserPrefs
import ir.selvora.app.data.model.AuthVerifyResponse
import ir.selvora.app.data.model.CheckCouponResponse
import ir.selvora.app.data.model.CreateDomainRequestResponse
import ir.selvora.app.data.model.DeleteIpResponse
import ir.selvora.app.data.model.DnsEndpointsDto
import ir.selvora.app.data.model.DnsMode
import ir.selvora.app.data.model.DomainRequestsListResponse
import ir.selvora.app.data.model.EcosystemDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.data.model.PublicConfigResponse
import ir.selvora.app.data.model.PurchaseResponse
import ir.selvora.app.data.model.RedeemTrialCouponResponse
import ir.selvora.app.data.model.RegisterIpResponse
import ir.selvora.app.data.model.RequestOtpResponse
import ir.selvora.app.data.model.SingleTicketResponse
import ir.selvora.app.data.model.TicketsListResponse
import ir.selvora.app.data.model.UserProfileResponse
import ir.selvora.app.data.remote.ApiResult
import ir.selvora.app.data.remote.LatencyMeasurement
import ir.selvora.app.data.remote.NitroApiClient
import ir.selvora.app.data.remote.PingTester
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Keeps no session state of its own; the token lives only in dataStore, so a token saved or
 * cleared by one method is seen by the next call of any other.
 */
class NitroRepository(
    private val dataStore: SettingsDataStore,
    private val apiClient: NitroApiClient,
    private val pingTester: PingTester,
) {
    /**
     * Same flow object as the store's, so collectors see every change the setters below make.
     */
    val prefsFlow: Flow<UserPrefs> = dataStore.prefsFlow

    /**
     * first() suspends until the store emits and returns that single snapshot; it does not follow
     * later changes, which is why each account method calls it again instead of caching a token.
     */
    suspend fun currentPrefs(): UserPrefs = dataStore.prefsFlow.first()

    suspend fun setDnsMode(mode: DnsMode) {
        dataStore.setDnsMode(mode)
    }

    suspend fun setAutoRegisterOnConnect(enabled: Boolean) {
        dataStore.setAutoRegisterOnConnect(enabled)
    }

    suspend fun setDismissedAnnouncementVersion(version: Int) {
        dataStore.setDismissedAnnouncementVersion(version)
    }

    /**
     * Only sets the guest flag; any stored token is left as it is.
     */
    suspend fun enterGuestMode() {
        dataStore.setGuestMode(true)
    }

    /**
     * Leaving guest mode goes through clearAuth, the same call logout ends with, so it drops any
     * stored session too rather than just turning the flag off.
     */
    suspend fun exitGuestMode() {
        dataStore.clearAuth()
    }

    /**
     * Needs no token; the reply is passed back untouched and nothing is stored until verifyOtp
     * succeeds.
     */
    suspend fun requestOtp(phone: String): ApiResult<RequestOtpResponse> = apiClient.requestOtp(phone)

    suspend fun verifyOtp(phone: String, code: String): ApiResult<AuthVerifyResponse> {
        // A null or blank model becomes "Android", e.g. "   " gives "Android"; unlike
        // defaultDeviceLabel, a non-blank model is sent untrimmed and with no prefix.
        val deviceName = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"
        val result = apiClient.verifyOtp(phone, code, deviceName)
        // Only a Success saves a session: the server's token plus the server's phone, or the typed
        // phone when the server's is blank. Errors return with the store unchanged.
        if (result is ApiResult.Success) {
            dataStore.saveSession(
                result.data.token,
                result.data.user.phone.ifBlank { phone },
            )
        }
        return result
    }

    suspend fun logout() {
        // The token is read once; the server is told only if one exists, and its reply is not
        // inspected, so the local clearAuth follows whatever logout returns.
        val token = currentPrefs().token
        if (token.isNotBlank()) {
            apiClient.logout(token)
        }
        dataStore.clearAuth()
    }

    /**
     * Public endpoint, so no token check and no auth clearing.
     */
    suspend fun fetchPublicConfig(): ApiResult<PublicConfigResponse> = apiClient.getPublicConfig()

    suspend fun fetchProfile(): ApiResult<UserProfileResponse> {
        // With no token the server is not called; the error is built locally with code 401 and a
        // true third argument, plus a Persian message for the user.
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("حساب کاربری متصل نیست", 401, true)
        }
        val result = apiClient.getProfile(token)
        // Only an unauthorized error clears the session, so the next call takes the local 401
        // path; other failures, such as a network error, keep the token.
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * The default label is computed on each call; customIp is forwarded as given, null included,
     * so what null means is up to the client.
     */
    suspend fun registerCurrentOrCustomIp(
        customIp: String? = null,
        deviceLabel: String = defaultDeviceLabel(),
    ): ApiResult<RegisterIpResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای ثبت IP ابتدا با شماره موبایل وارد شوید", 401, true)
        }
        val result = apiClient.registerIp(token, customIp, deviceLabel)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Same guard as fetchProfile; ipId goes to the server unchecked, so an id the user does not
     * own is for the server to reject.
     */
    suspend fun deleteIp(ipId: Long): ApiResult<DeleteIpResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("نشست کاربری معتبر نیست", 401, true)
        }
        val result = apiClient.deleteIp(token, ipId)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * planId travels with the code, so the server checks the coupon against that plan; a blank
     * token stops the call locally.
     */
    suspend fun checkCoupon(code: String, planId: String): ApiResult<CheckCouponResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای بررسی کد تخفیف ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.checkCoupon(token, code, planId)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Same token guard and auth clearing; only the code is sent.
     */
    suspend fun redeemTrialCoupon(code: String): ApiResult<RedeemTrialCouponResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای ثبت کد هدیه ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.redeemTrialCoupon(token, code)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Optional arguments default to null and are forwarded as they are, so the client decides
     * which of coupon, gateway and receipt it sends.
     */
    suspend fun purchasePlan(
        planId: String,
        couponCode: String? = null,
        gateway: String? = null,
        receiptInfo: String? = null,
    ): ApiResult<PurchaseResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای خرید اشتراک ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.purchasePlan(token, planId, couponCode, gateway, receiptInfo)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Sends the store's purchase token together with the session token; the two are separate
     * values and must not be swapped.
     */
    suspend fun verifyMarketPurchase(market: String, sku: String, purchaseToken: String): ApiResult<PurchaseResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای تایید خرید ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.verifyMarketPurchase(token, market, sku, purchaseToken)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /* ── تیکت‌ها ── */

    suspend fun fetchTickets(): ApiResult<TicketsListResponse> {
        // Same guard-call-clear sequence as fetchProfile, with the same message for a missing
        // session.
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("حساب کاربری متصل نیست", 401, true)
        }
        val result = apiClient.getTickets(token)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * All three text fields are forwarded unvalidated; empty subject or message is left to the
     * server.
     */
    suspend fun createTicket(subject: String, department: String, message: String): ApiResult<SingleTicketResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای ارسال تیکت ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.createTicket(token, subject, department, message)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Guard uses the invalid-session message, as in deleteIp and closeTicket.
     */
    suspend fun replyTicket(ticketId: Long, message: String): ApiResult<SingleTicketResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("نشست کاربری معتبر نیست", 401, true)
        }
        val result = apiClient.replyTicket(token, ticketId, message)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Closing sends only the id; the updated ticket comes back in the same response type as create
     * and reply.
     */
    suspend fun closeTicket(ticketId: Long): ApiResult<SingleTicketResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("نشست کاربری معتبر نیست", 401, true)
        }
        val result = apiClient.closeTicket(token, ticketId)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /* ── دامنه‌های اختصاصی ── */

    suspend fun fetchDomainRequests(): ApiResult<DomainRequestsListResponse> {
        // Same pattern as fetchTickets; an unauthorized reply clears the session.
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("حساب کاربری متصل نیست", 401, true)
        }
        val result = apiClient.getDomainRequests(token)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * The single free-text field is forwarded as typed.
     */
    suspend fun createDomainRequest(domainOrGame: String): ApiResult<CreateDomainRequestResponse> {
        val token = currentPrefs().token
        if (token.isBlank()) {
            return ApiResult.Error("برای ثبت دامنه ابتدا وارد شوید", 401, true)
        }
        val result = apiClient.createDomainRequest(token, domainOrGame)
        if (result is ApiResult.Error && result.isUnauthorized) {
            dataStore.clearAuth()
        }
        return result
    }

    /**
     * Needs no session and writes nothing to the store; the measurement goes straight back to the
     * caller.
     */
    suspend fun measurePing(): LatencyMeasurement = pingTester.measureAll()

    /**
     * Static data shared by every instance and usable without a repository.
     */
    companion object {
        // Fixed to false, so each price below takes its second branch, e.g. weekly-7d is 49000 and
        // pro-1y is 1490000.
        val isMarketChannel: Boolean = false

        // Built with DnsEndpointsDto's own defaults; no values are set here.
        val fallbackEndpoints = DnsEndpointsDto()

        // Local copy of the plan catalogue. The trial is free and has an empty
        // marketSku. Only pro-3m has popular set. The discount percentages in the
        // badges are fixed text, not computed. They match the lower prices: three months of
        // pro-1m is 3 × 179000 = 537000, so 449000 is about 16.4% less (shown as 17%). Twelve
        // months is 2148000, so 1490000 is about 30.6% less (shown as 31%). With the market prices
        // the three-month saving would be 747000 against 639000, about 14.5%.
        val fallbackPlans = listOf(
            PlanDto(
                id = "trial-24h",
                nameFa = "تست ۲۴ ساعته رایگان",
                badgeFa = "شروع فوری بدون کارت",
                durationDays = 1,
                priceToman = 0,
                marketSku = "",
                maxIps = 1,
                popular = false,
                featuresFa = listOf(
                    "ترافیک کاملاً نامحدود • سرعت ۳۰ مگابیت تست",
                    "دسترسی به بازی‌های آنلاین، کنسول و توسعه",
                    "۱ آی‌پی همزمان (تمام دستگاه‌های مودم)",
                ),
            ),
            PlanDto(
                id = "weekly-7d",
                nameFa = "نیترو هفتگی بی‌ریسک",
                badgeFa = "شروع اقتصادی ۷ روزه",
                durationDays = 7,
                priceToman = if (isMarketChannel) 69000 else 49000,
                marketSku = "selvora_weekly_7d",
                maxIps = 1,
                popular = false,
                featuresFa = listOf(
                    "ترافیک و پهنای باند کاملاً نامحدود",
                    "مناسب تست بلندمدت کنسول، موبایل و PC",
                    "ضمانت ۴۸ ساعته بازگشت وجه",
                ),
            ),
            PlanDto(
                id = "gaming-1m",
                nameFa = "نیترو گیمینگ ۱ ماهه",
                badgeFa = "مخصوص کنسول و PC",
                durationDays = 30,
                priceToman = if (isMarketChannel) 169000 else 119000,
                marketSku = "selvora_gaming_1m",
                maxIps = 1,
                popular = false,
                featuresFa = listOf(
                    "ترافیک و پهنای باند کاملاً نامحدود",
                    "پلی‌استیشن ۵ / ۴، ایکس‌باکس، ویندوز و اندروید",
                    "مسیر اختصاصی ایران ← استانبول با پینگ پایین",
                ),
            ),
            PlanDto(
                id = "pro-1m",
                nameFa = "نیترو پرو ۱ ماهه (گیم + AI)",
                badgeFa = "۲ کاربر همزمان",
                durationDays = 30,
                priceToman = if (isMarketChannel) 249000 else 179000,
                marketSku = "selvora_pro_1m",
                maxIps = 2,
                popular = false,
                featuresFa = listOf(
                    "۲ آی‌پی فعال همزمان (مودم خانه/PS5 + اینترنت گوشی)",
                    "ترافیک و سرعت نامحدود بدون افت کیفیت",
                    "دیسکورد و پلتفرم‌های گیمینگ + ChatGPT، Gemini، Cursor",
                ),
            ),
            PlanDto(
                id = "pro-3m",
                nameFa = "نیترو پرو ۳ ماهه (گیم + AI)",
                badgeFa = "پرفروش‌ترین • ۱۷٪ تخفیف",
                durationDays = 90,
                priceToman = if (isMarketChannel) 639000 else 449000,
                marketSku = "selvora_pro_3m",
                maxIps = 2,
                popular = true,
                featuresFa = listOf(
                    "۲ آی‌پی فعال همزمان (مودم خانه/PS5 + اینترنت گوشی)",
                    "ترافیک و سرعت نامحدود بدون محدودیت حجم",
                    "دیسکورد و پلتفرم‌های گیمینگ + ChatGPT، Gemini، Higgsfield",
                ),
            ),
            PlanDto(
                id = "pro-1y",
                nameFa = "نیترو پرو ۱ ساله اولتیمیت",
                badgeFa = "به‌صرفه‌ترین • ۳۱٪ تخفیف",
                durationDays = 365,
                priceToman = if (isMarketChannel) 2090000 else 1490000,
                marketSku = "selvora_pro_1y",
                maxIps = 4,
                popular = false,
                featuresFa = listOf(
                    "۴ آی‌پی فعال همزمان (خانواده و تیم فنی)",
                    "ترافیک و سرعت نامحدود با اولویت روتینگ",
                    "پشتیبانی ۲۴/۷ و دسترسی به تمام رجیستری‌ها و بازی‌ها",
                ),
            ),
        )

        // Four groups, each with an id, Persian title and subtitle, and a list of service names,
        // kept locally like the plans.
        val fallbackEcosystems = listOf(
            EcosystemDto(
                id = "gaming",
                titleFa = "بازی‌های آنلاین و کنسول",
                subtitleFa = "مچ‌میکینگ سریع و پینگ بهینه استانبول",
                items = listOf("eFootball / Konami", "EA FC & Apex", "Call of Duty Warzone", "Valorant & Riot", "PUBG Mobile", "Clash Royale & CoC", "Fortnite & Epic", "PlayStation Network", "Xbox Live"),
            ),
            EcosystemDto(
                id = "streaming",
                titleFa = "استریم، دیسکورد و ارتباطات گیمینگ",
                subtitleFa = "بهینه‌سازی مسیر شبکه و ارتباط صوتی پایدار",
                items = listOf("Discord Text & Voice", "Twitch", "Spotify", "TeamSpeak", "Steam Community"),
            ),
            EcosystemDto(
                id = "ai",
                titleFa = "سرویس‌های هوش مصنوعی و طراحی",
                subtitleFa = "رفع تحریم‌های یک‌طرفه خارجی و خطای ۴۰۳",
                items = listOf("Gemini & AI Studio", "ChatGPT & OpenAI", "Cursor & Windsurf", "Higgsfield AI", "Midjourney", "Figma & Canva"),
            ),
            EcosystemDto(
                id = "dev",
                titleFa = "مخازن برنامه‌نویسی و سرور",
                subtitleFa = "دانلود پرسرعت SDK و پکیج‌ها",
                items = listOf("Android SDK & Gradle", "Flutter & pub.dev", "Laravel & Packagist", "Docker Hub & GHCR", "NPM / PyPI / Go", "Google Cloud & Firebase"),
            ),
        )

        // Trims and turns a null model into empty; take(48) cuts the whole label, prefix included,
        // so with a 60-character model the 5-character prefix and space leave 43 model characters.
        // A missing model gives the fixed fallback label, which is not cut.
        fun defaultDeviceLabel(): String {
            val model = Build.MODEL?.trim().orEmpty()
            return if (model.isNotEmpty()) "گوشی $model".take(48) else "گوشی اندروید"
        }
    }
}
