/*
 * Wraps the backend's JSON endpoints as suspend functions that each return ApiResult. Each public
 * method builds a request DTO and encodes it with the shared json instance, then hands the path,
 * method and token to get, post or send. send runs the blocking OkHttp call on the IO dispatcher,
 * walks baseUrls in order, and turns the response into Success with the decoded body or into
 * Error. The class keeps no per-user state, so callers pass the token on every signed-in call.
 */
package ir.selvora.app.data.remote

import ir.selvora.app.BuildConfig
import ir.selvora.app.data.model.ApiErrorResponse
import ir.selvora.app.data.model.AuthVerifyResponse
import ir.selvora.app.data.model.CheckCouponRequest
import ir.selvora.app.data.model.CheckCouponResponse
import ir.selvora.app.data.model.CreateDomainRequestBody
import ir.selvora.app.data.model.CreateDomainRequestResponse
import ir.selvora.app.data.model.CreateTicketRequest
import ir.selvora.app.data.model.DeleteIpResponse
import ir.selvora.app.data.model.DomainRequestsListResponse
import ir.selvora.app.data.model.PublicConfigResponse
import ir.selvora.app.data.model.PublicPingResponse
import ir.selvora.app.data.model.PurchaseRequest
import ir.selvora.app.data.model.PurchaseResponse
import ir.selvora.app.data.model.RedeemTrialCouponRequest
import ir.selvora.app.data.model.RedeemTrialCouponResponse
import ir.selvora.app.data.model.RegisterIpRequest
import ir.selvora.app.data.model.RegisterIpResponse
import ir.selvora.app.data.model.ReplyTicketRequest
import ir.selvora.app.data.model.RequestOtpRequest
import ir.selvora.app.data.model.RequestOtpResponse
import ir.selvora.app.data.model.SingleTicketResponse
import ir.selvora.app.data.model.TicketsListResponse
import ir.selvora.app.data.model.UserProfileResponse
import ir.selvora.app.data.model.VerifyMarketPurchaseRequest
import ir.selvora.app.data.model.VerifyOtpRequest
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client of the backend API. Every call tries BuildConfig.API_BASE_URL first and
 * FALLBACK_API_BASE_URL when the first can't be reached. Signed-in calls send the session token as
 * a bearer header. A non-2xx answer becomes ApiResult.Error with the body's error text, its status
 * code, and isUnauthorized for 401.
 */
class NitroApiClient {
    /**
     * Order matters: send tries these front to back and stops at the first base that answers at
     * all, even when the answer has an error status.
     */
    private val baseUrls = listOf(BuildConfig.API_BASE_URL, BuildConfig.FALLBACK_API_BASE_URL)

    /**
     * The connect timeout bounds how long an unreachable base delays the move to the next one. The
     * read timeout applies once a connection is open.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /* ── عمومی ── */

    suspend fun getPublicConfig(): ApiResult<PublicConfigResponse> = get(Paths.PUBLIC_CONFIG)

    suspend fun getPublicPing(): ApiResult<PublicPingResponse> = get(Paths.PUBLIC_PING)

    /* ── ورود ── */

    suspend fun requestOtp(phone: String): ApiResult<RequestOtpResponse> =
        post(Paths.AUTH_REQUEST_OTP, json.encodeToString(RequestOtpRequest(phone)))

    suspend fun verifyOtp(phone: String, code: String, deviceName: String): ApiResult<AuthVerifyResponse> =
        post(Paths.AUTH_VERIFY_OTP, json.encodeToString(VerifyOtpRequest(phone, code, deviceName)))

    /**
     * OkHttp rejects a POST without a body, so an empty JSON object is sent. The decoder ignores
     * the response text and yields Unit, so any 2xx counts as success.
     */
    suspend fun logout(token: String): ApiResult<Unit> =
        send(Paths.AUTH_LOGOUT, "POST", token, "{}") { }

    /* ── حساب و آی‌پی ── */

    suspend fun getProfile(token: String): ApiResult<UserProfileResponse> = get(Paths.PROFILE, token)

    /**
     * With explicitNulls off, a null customIp leaves the ip key out of the encoded body instead of
     * sending null.
     */
    suspend fun registerIp(token: String, customIp: String?, deviceLabel: String): ApiResult<RegisterIpResponse> =
        post(Paths.IPS, json.encodeToString(RegisterIpRequest(ip = customIp, label = deviceLabel)), token)

    /**
     * DELETE goes through send directly because get and post fix the method, and DELETE may have a
     * null body. The id is appended to the IPS path, so 42 gives /api/user/ips/42.
     */
    suspend fun deleteIp(token: String, ipId: Long): ApiResult<DeleteIpResponse> =
        send("${Paths.IPS}/$ipId", "DELETE", token, null) { json.decodeFromString(it) }

    /* ── پرداخت ── */

    suspend fun checkCoupon(token: String, code: String, planId: String): ApiResult<CheckCouponResponse> =
        post(Paths.COUPON_CHECK, json.encodeToString(CheckCouponRequest(code, planId)), token)

    suspend fun redeemTrialCoupon(token: String, code: String): ApiResult<RedeemTrialCouponResponse> =
        post(Paths.TRIAL_REDEEM, json.encodeToString(RedeemTrialCouponRequest(code)), token)

    suspend fun purchasePlan(
        token: String,
        planId: String,
        couponCode: String?,
        gateway: String?,
        receiptInfo: String?,
    ): ApiResult<PurchaseResponse> =
        post(Paths.PURCHASE, json.encodeToString(PurchaseRequest(planId, couponCode, gateway, receiptInfo)), token)

    suspend fun verifyMarketPurchase(
        token: String,
        market: String,
        sku: String,
        purchaseToken: String,
    ): ApiResult<PurchaseResponse> =
        post(Paths.MARKET_VERIFY, json.encodeToString(VerifyMarketPurchaseRequest(market, sku, purchaseToken)), token)

    /* ── تیکت‌ها ── */

    suspend fun getTickets(token: String): ApiResult<TicketsListResponse> = get(Paths.TICKETS, token)

    suspend fun createTicket(token: String, subject: String, department: String, message: String): ApiResult<SingleTicketResponse> =
        post(Paths.TICKETS, json.encodeToString(CreateTicketRequest(subject, department, message)), token)

    suspend fun replyTicket(token: String, ticketId: Long, message: String): ApiResult<SingleTicketResponse> =
        post("${Paths.TICKETS}/$ticketId/reply", json.encodeToString(ReplyTicketRequest(message)), token)

    /**
     * Like logout, this action carries no data but still needs an empty JSON object as its POST
     * body.
     */
    suspend fun closeTicket(token: String, ticketId: Long): ApiResult<SingleTicketResponse> =
        post("${Paths.TICKETS}/$ticketId/close", "{}", token)

    /* ── دامنه‌های اختصاصی ── */

    suspend fun getDomainRequests(token: String): ApiResult<DomainRequestsListResponse> =
        get(Paths.DOMAIN_REQUESTS, token)

    suspend fun createDomainRequest(token: String, domainOrGame: String): ApiResult<CreateDomainRequestResponse> =
        post(Paths.DOMAIN_REQUESTS, json.encodeToString(CreateDomainRequestBody(domainOrGame)), token)

    /**
     * Inline and reified, so T reaches decodeFromString at each call site and the public methods
     * only have to name the response type.
     */
    private suspend inline fun <reified T> get(path: String, token: String? = null): ApiResult<T> =
        send(path, "GET", token, null) { json.decodeFromString<T>(it) }

    private suspend inline fun <reified T> post(path: String, body: String, token: String? = null): ApiResult<T> =
        send(path, "POST", token, body) { json.decodeFromString<T>(it) }

    /**
     * Sends one request, moving to the next base URL only when a base can't be reached, so a
     * server's own error answer is never retried elsewhere.
     */
    private suspend fun <T> send(
        path: String,
        method: String,
        token: String?,
        body: String?,
        decode: (String) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // Each pass either returns a result or, on an IOException, falls through to the next base.
        // The loop only ends when every base has failed.
        for (base in baseUrls) {
            // trimEnd stops a base that ends in '/' from producing a double slash, since every
            // path starts with '/'. A null token sends no Authorization header, as with the public
            // and OTP calls.
            val request = Request.Builder()
                .url(base.trimEnd('/') + path)
                .method(method, body?.toRequestBody(JSON_MEDIA_TYPE))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            try {
                // use closes the response after the body is read, on both the success and the
                // error branch, which releases the connection.
                return@withContext http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // An empty body becomes an empty string. Decoding that into a data type throws
                    // SerializationException and lands in the unreadable-response branch.
                    if (response.isSuccessful) {
                        ApiResult.Success(decode(text))
                    } else {
                        // runCatching absorbs error bodies that aren't JSON or lack the expected
                        // shape, leaving serverMessage null, and a blank message also falls back.
                        // Example: a 503 with an HTML body gives the generic text containing 503,
                        // statusCode 503 and isUnauthorized false.
                        val serverMessage = runCatching { json.decodeFromString<ApiErrorResponse>(text).error }.getOrNull()
                        ApiResult.Error(
                            message = serverMessage?.takeIf { it.isNotBlank() } ?: "خطای سرور (کد ${response.code})",
                            statusCode = response.code,
                            isUnauthorized = response.code == 401,
                        )
                    }
                }
            } catch (_: SerializationException) {
                // A body that arrived but can't be decoded is final: the fallback base isn't tried
                // and no status code is attached.
                return@withContext ApiResult.Error("پاسخ سرور قابل خواندن نیست")
            } catch (_: IOException) {
                // This base can't be reached; the next one is tried.
            }
        }
        // Reached only after every base threw an IOException, such as a failed name lookup, a
        // refused connection or a timeout.
        ApiResult.Error("ارتباط با سرور برقرار نشد؛ اتصال اینترنت را بررسی کنید")
    }

    /** Every API path, in one place. */
    object Paths {
        const val PUBLIC_CONFIG = "/api/public/config"
        const val PUBLIC_PING = "/api/public/ping"
        const val AUTH_REQUEST_OTP = "/api/auth/request-otp"
        const val AUTH_VERIFY_OTP = "/api/auth/verify-otp"
        const val AUTH_LOGOUT = "/api/auth/logout"
        const val PROFILE = "/api/user/profile"
        /**
         * IPS and TICKETS also serve as prefixes for the per-id paths built in the methods above.
         */
        const val IPS = "/api/user/ips"
        const val COUPON_CHECK = "/api/coupons/check"
        const val TRIAL_REDEEM = "/api/coupons/redeem-trial"
        const val PURCHASE = "/api/payments/purchase"
        const val MARKET_VERIFY = "/api/payments/verify-market"
        const val TICKETS = "/api/tickets"
        const val DOMAIN_REQUESTS = "/api/domain-requests"
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * One configuration serves both encoding and decoding. Unknown server keys are skipped. A
         * null or unknown value for a non-null property with a default takes the default. Null
         * properties are left out when encoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            explicitNulls = false
        }
    }
}
