/*
 * Runs the repository held by the application's AppContainer through sign-in, profile, IP
 * registration, coupons, purchases, tickets, domain requests, session loss and ping, each test
 * talking to the server started by BackendStandIn. setUp clears the stored auth, so every test
 * begins signed out, and tests that need a session call signIn, which requests an OTP for a fresh
 * random number and verifies it with the code the server returns in testOtpHint. Success paths are
 * unwrapped with data(), which fails on anything but ApiResult.Success. Failure paths cast to
 * ApiResult.Error and check the status code, the message and what token is left in the stored
 * prefs.
 */
package ir.selvora.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.selvora.app.SelvoRaApp
import ir.selvora.app.data.remote.ApiResult
import ir.selvora.app.di.AppContainer
import ir.selvora.stubs.BackendStandIn
import ir.selvora.stubs.DnsStandIn
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each job through AppContainer's real NitroRepository and NitroApiClient against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NitroRepositoryTest {
    /**
     * Taken from the application object in setUp; both the repository and the settings store are
     * read through it, so a token the repository saves can be checked in prefs.
     */
    private lateinit var container: AppContainer
    /**
     * A getter rather than a stored value, so it reads the container assigned in setUp instead of
     * touching the lateinit field before it is set.
     */
    private val repository get() = container.repository

    @Before
    fun setUp() {
        // Started before the container is fetched, so the repository's first call has a server to
        // reach.
        BackendStandIn.ensureStarted()
        container = (ApplicationProvider.getApplicationContext<Context>() as SelvoRaApp).container
        // Leaves no token behind from an earlier test; blankToken_givesLocalUnauthorizedError
        // relies on this, since it never signs in.
        runBlocking { container.settingsDataStore.clearAuth() }
    }

    /**
     * Appends a seven-digit tail from 1000000 to 9999999 to 0912, giving an 11-digit number such
     * as 09121234567; a new number per test is what lets verifyOtp_savesSessionAndStartsTrial
     * expect isNewUser.
     */
    private fun newPhone() = "0912" + Random.nextInt(1_000_000, 10_000_000)

    /**
     * The safe cast turns an Error, or any other non-Success result, into an AssertionError that
     * includes the result, so the test's failure shows what the server sent back.
     */
    private fun <T> ApiResult<T>.data(): T = (this as? ApiResult.Success)?.data ?: throw AssertionError("expected success: $this")

    private suspend fun signIn(): String {
        val phone = newPhone()
        // The server returns the valid code as testOtpHint, so no message has to be read; the
        // verify result is unwrapped only to fail here if sign-in did not work.
        repository.verifyOtp(phone, repository.requestOtp(phone).data().testOtpHint!!).data()
        return phone
    }

    @Test
    fun requestOtp_returnsSixDigitSandboxCode() = runBlocking {
        val phone = newPhone()
        val response = repository.requestOtp(phone).data()
        assertEquals(phone, response.phone)
        // The hint must be exactly six digits.
        assertTrue(response.testOtpHint!!.matches(Regex("\\d{6}")))
    }

    @Test
    fun verifyOtp_savesSessionAndStartsTrial() = runBlocking {
        val phone = newPhone()
        val verified = repository.verifyOtp(phone, repository.requestOtp(phone).data().testOtpHint!!).data()
        val prefs = container.settingsDataStore.prefsFlow.first()
        assertTrue(verified.isNewUser)
        // The stored token and phone must equal what verify returned, which shows that the
        // repository saved the session and did not just return it.
        assertEquals(verified.token, prefs.token)
        assertEquals(phone, prefs.phone)
        assertTrue(verified.subscription!!.isActive)
    }

    @Test
    fun verifyOtp_wrongCodeGivesServerErrorAndNoSession() = runBlocking {
        val phone = newPhone()
        val code = repository.requestOtp(phone).data().testOtpHint!!
        // Chooses a code that cannot be the real one: 111111, or 222222 when the real code happens
        // to be 111111.
        val result = repository.verifyOtp(phone, if (code == "111111") "222222" else "111111") as ApiResult.Error
        assertEquals(400, result.statusCode)
        assertEquals("کد تایید نادرست است", result.message)
        // An empty token shows the refused verification saved no session.
        assertEquals("", repository.currentPrefs().token)
    }

    @Test
    fun fetchProfile_showsUserAndCallerAddress() = runBlocking {
        val phone = signIn()
        val profile = repository.fetchProfile().data()
        assertEquals(phone, profile.user.phone)
        // The test reaches the server over loopback, so the caller address the server reports is
        // 127.0.0.1.
        assertEquals("127.0.0.1", profile.currentIp)
        // The new user's plan allows two addresses, which is the limit the next test runs into.
        assertEquals(2, profile.subscription!!.maxIps)
    }

    @Test
    fun registerIps_boundedByPlanThenDeleteOne_keepsSessionOnRefusal() = runBlocking {
        signIn()
        repository.registerCurrentOrCustomIp(customIp = "5.160.10.20", deviceLabel = "PS5").data()
        val two = repository.registerCurrentOrCustomIp(customIp = "5.160.10.21").data()
        assertEquals(listOf("5.160.10.20", "5.160.10.21"), two.registeredIps.map { it.ip })
        // Two addresses are already stored and maxIps is 2, so the third registration must be
        // refused with 409.
        val third = repository.registerCurrentOrCustomIp(customIp = "5.160.10.22") as ApiResult.Error
        assertEquals(409, third.statusCode)
        // A 409 refusal keeps the session; only a 401, as in
        // serverUnauthorized_clearsStoredSession, clears it.
        assertTrue(repository.currentPrefs().token.isNotBlank())
        // Deletes the first-registered address by its id; the returned list must hold only the
        // second.
        val left = repository.deleteIp(two.registeredIps.first().id).data()
        assertEquals(listOf("5.160.10.21"), left.registeredIps.map { it.ip })
    }

    @Test
    fun checkCoupon_validGivesPayableAndInvalidIsRefused() = runBlocking {
        signIn()
        val valid = repository.checkCoupon("SELVORA20", "pro-1m").data()
        assertTrue(valid.valid)
        assertEquals(143200, valid.payableAmountToman)
        // An unknown code is still an ApiResult.Success, carrying valid false and an error text
        // rather than an ApiResult.Error.
        val invalid = repository.checkCoupon("NOPE", "pro-1m").data()
        assertFalse(invalid.valid)
        assertEquals("کد تخفیف نامعتبر است", invalid.error)
    }

    @Test
    fun purchasePlan_cardToCardWaitsAndZarinpalRedirects() = runBlocking {
        signIn()
        // A card-to-card purchase with receipt info is not paid at once: the order waits for
        // approval and the subscription stays on the trial plan.
        val card = repository.purchasePlan("pro-1m", gateway = "card_to_card", receiptInfo = "778899").data()
        assertTrue(card.waitingApproval)
        assertEquals("waiting_approval", card.orders.first().status)
        assertEquals("trial-24h", card.subscription!!.planId)
        val zarinpal = repository.purchasePlan("gaming-1m", couponCode = "SELVORA20", gateway = "zarinpal").data()
        // The redirecting gateway's URL must end with the order's trackId, and the first order
        // carries the coupon-reduced amount.
        assertTrue(zarinpal.redirectUrl!!.endsWith(zarinpal.trackId))
        assertEquals(95200, zarinpal.orders.first().amountToman)
    }

    @Test
    fun tickets_createAndReply() = runBlocking {
        signIn()
        val ticket = repository.createTicket("پینگ بالا", "technical", "پینگ بازی بالاست").data().ticket
        val replied = repository.replyTicket(ticket.id, "هنوز مشکل دارم").data().ticket
        // The opening body and the reply must appear in that order in the ticket's messages.
        assertEquals(listOf("پینگ بازی بالاست", "هنوز مشکل دارم"), replied.messages.map { it.body })
        // signIn made a new user, so the listing must hold only this one ticket.
        assertEquals(listOf(ticket.id), repository.fetchTickets().data().tickets.map { it.id })
    }

    @Test
    fun createDomainRequest_isListedAsPending() = runBlocking {
        signIn()
        val created = repository.createDomainRequest("api.openai.com").data().request
        assertEquals("pending", created.status)
        assertEquals(listOf("api.openai.com"), repository.fetchDomainRequests().data().requests.map { it.domainOrGame })
    }

    @Test
    fun blankToken_givesLocalUnauthorizedError() = runBlocking {
        // There is no signIn here and setUp cleared auth, so the repository answers with its own
        // unauthorized error for the blank token.
        val result = repository.purchasePlan("pro-1m", gateway = "zarinpal") as ApiResult.Error
        assertEquals("برای خرید اشتراک ابتدا وارد شوید", result.message)
        assertTrue(result.isUnauthorized)
    }

    @Test
    fun serverUnauthorized_clearsStoredSession() = runBlocking {
        signIn()
        // Logs the token out on the server through apiClient directly, so the repository still
        // holds a token the server no longer accepts.
        container.apiClient.logout(repository.currentPrefs().token)
        val result = repository.fetchTickets() as ApiResult.Error
        assertEquals(401, result.statusCode)
        assertTrue(result.isUnauthorized)
        // After the 401 the repository has cleared the stored token itself.
        assertEquals("", repository.currentPrefs().token)
    }

    @Test
    fun measurePing_probesTheConfiguredHostsAndReadsCallerAddress() = runBlocking {
        // Only this test probes DNS hosts, so only it starts DnsStandIn.
        DnsStandIn.ensureStarted()
        val ping = repository.measurePing()
        assertEquals("127.0.0.1", ping.detectedPublicIp)
        assertTrue(ping.iranReachable)
        // The Turkey node answers on its DNS port, so the relay latency comes from the node's report.
        assertTrue(ping.turkeyReachable)
        assertNotNull(ping.turkeyRelayMs)
    }
}
