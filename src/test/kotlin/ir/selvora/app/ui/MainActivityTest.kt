package ir.selvora.app.ui

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.selvora.app.MainActivity
import ir.selvora.app.SelvoRaApp
import ir.selvora.app.data.model.DnsMode
import ir.selvora.app.data.network.NetworkTransportKind
import ir.selvora.app.data.remote.ApiResult
import ir.selvora.app.service.DnsVpnService
import ir.selvora.app.service.VpnConnectionState
import ir.selvora.app.service.VpnStateHolder
import ir.selvora.app.ui.viewmodel.MainViewModel
import ir.selvora.stubs.BackendStandIn
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

/** Each user job of the app, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule hosts no activity of its own; it finds the Compose content of the
     * activity that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * ApplicationProvider gives the Application that Robolectric built from the manifest; this
     * assignment throws ClassCastException if that is not a SelvoRaApp.
     */
    private val app: SelvoRaApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads the container's current repository rather than a value captured
     * when the test instance was made.
     */
    private val repository get() = app.container.repository
    /**
     * Stays null in tests that never call launch(); a second launch() overwrites it, so the caller
     * must close the first scenario itself, as the announcement test does.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        BackendStandIn.ensureStarted()
        // Config overrides are JVM system properties and survive from test to test; without this,
        // an earlier test's announcement or maintenance would reach later ones.
        BackendStandIn.resetConfig()
        // VpnStateHolder is shared outside the activity, so a test that left it connected would
        // otherwise start the next one connected.
        VpnStateHolder.setDisconnected()
        // The app's DataStore is one per process, kept from test to test: start each signed out.
        runBlocking {
            app.container.settingsDataStore.clearAuth()
            // Version 0 lets any announcement with a positive version show again after an earlier
            // test dismissed one.
            repository.setDismissedAnnouncementVersion(0)
            // The connect test switches to UDP_FAST, so the mode goes back to AUTO_DOH_FALLBACK
            // here.
            repository.setDnsMode(DnsMode.AUTO_DOH_FALLBACK)
        }
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The casts and !! make the test fail with an exception if requesting the code fails or no
     * testOtpHint comes back. The code from the hint is then verified, so tests call this before
     * launch().
     */
    private fun signIn(phone: String) = runBlocking {
        val code = (repository.requestOtp(phone) as ApiResult.Success).data.testOtpHint!!
        assertTrue(repository.verifyOtp(phone, code) is ApiResult.Success)
    }

    /** Waits while the main looper's clock moves on, so the view model's delays and debounce run. */
    private fun waitUntil(condition: () -> Boolean): Unit = compose.waitUntil(timeoutMillis = 20_000) {
        // Each poll first moves the looper's clock 100 ms and runs whatever falls due, then checks
        // the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun waitForText(text: String, exact: Boolean = false): Unit = waitUntil {
        compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    }

    private fun viewModel(): MainViewModel {
        lateinit var vm: MainViewModel
        // onActivity runs the block on the main thread before returning, so vm is set by the time
        // it is read. The provider returns the MainViewModel held in the activity's
        // ViewModelStore, creating one if none exists.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    @Test
    fun signInScreenIsDrawnWithPersianTextAndPortrait() {
        launch()
        // Waiting for the text first lets the loading state pass before the assertions.
        waitForText("ورود به پینگ‌راه")
        compose.onNodeWithContentDescription("پینگ‌راه").assertExists()
        compose.onNodeWithText("دریافت کد تایید و شروع تست رایگان").assertExists()
    }

    @Test
    fun signingInWithTheStandInCodeReachesTheDashboard() {
        launch()
        waitForText("ورود به پینگ‌راه")
        // onNode demands exactly one match, so this relies on the sign-in screen having a single
        // editable field.
        compose.onNode(hasSetTextAction()).performTextInput("09121110001")
        // performScrollTo brings the button into view first in case it lies below the visible
        // area.
        compose.onNodeWithText("دریافت کد تایید و شروع تست رایگان").performScrollTo().performClick()
        // The sandbox answers with the code as testOtpHint, which the view model fills in.
        waitForText("تایید و ورود به پینگ‌راه")
        compose.onNodeWithText("تایید و ورود به پینگ‌راه").performScrollTo().performClick()
        waitForText("اتصال امن")
        compose.onNodeWithText("کنسول").assertExists()
    }

    @Test
    fun eachTabOpensWithTheStandInData() {
        signIn("09121110002")
        runBlocking {
            repository.registerCurrentOrCustomIp(deviceLabel = "کنسول اتاق")
            repository.createTicket("کندی اتصال", "technical", "پینگ بازی بالا است")
        }
        launch()
        waitForText("127.0.0.1")
        compose.onNodeWithText("کنسول").performClick()
        waitForText("کنسول اتاق")
        compose.onNodeWithText("پشتیبانی").performClick()
        waitForText("کندی اتصال")
        compose.onNodeWithText("اشتراک").performClick()
        // Exact matching keeps longer texts that contain the plan name from satisfying the wait.
        waitForText("نیترو پرو ۳ ماهه", exact = true)
        // The trial's start and end, epoch seconds from the backend, show as local dates.
        val trial = runBlocking { (repository.fetchProfile() as ApiResult.Success).data.subscription!! }
        // Locale.US keeps Latin digits in the formatted text. The backend sends seconds while Date
        // takes milliseconds, so for example startsAt 1700000000 becomes Date(1700000000000).
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
        waitForText("شروع: ${dateFormat.format(Date(trial.startsAt * 1000))}")
        waitForText("پایان: ${dateFormat.format(Date(trial.expiresAt * 1000))}")
    }

    @Test
    fun homeButtonConnectsAndDisconnectsThroughTheService() {
        signIn("09121110003")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A null prepare result means VpnService.prepare reports that consent is already given, so
        // no consent screen comes between the click and the service start.
        ShadowVpnService.setPrepareResult(null)
        launch()
        waitForText("اتصال امن")
        compose.onNodeWithText("اتصال امن").performClick()
        // Lets the click's work finish before the queue of started services is read.
        compose.waitForIdle()
        // The host delivers the started intents to the service, as Android would.
        val start = shadowOf(app).nextStartedService
        assertEquals("ir.selvora.app.action.START_DNS_VPN", start.action)
        // The service is built with the start intent and run with flags 0 and start id 1; the stop
        // command below uses start id 2.
        val service = Robolectric.buildService(DnsVpnService::class.java, start).create().startCommand(0, 1)
        waitUntil { VpnStateHolder.status.value.state == VpnConnectionState.CONNECTED }
        waitForText("قطع اتصال")
        compose.onNodeWithText("قطع اتصال").performClick()
        compose.waitForIdle()
        // Any further START intents still queued are skipped. If the queue runs out first, the
        // sequence ends on null and first() throws NoSuchElementException.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action != start.action }
        assertEquals("ir.selvora.app.action.STOP_DNS_VPN", stop.action)
        service.withIntent(stop).startCommand(0, 2)
        waitUntil { VpnStateHolder.status.value.state == VpnConnectionState.DISCONNECTED }
        waitForText("اتصال امن")
        // Disconnected, the status card names the mode the next connect uses, beside its mode card.
        compose.onNodeWithText(DnsMode.UDP_FAST.titleFa).performScrollTo().performClick()
        // Exactly two nodes must carry the mode title.
        waitUntil { compose.onAllNodesWithText(DnsMode.UDP_FAST.titleFa).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun planCheckoutSheetOpens() {
        signIn("09121110004")
        launch()
        waitForText("اتصال امن")
        compose.onNodeWithText("اشتراک").performClick()
        waitForText("نیترو پرو ۳ ماهه", exact = true)
        compose.onNodeWithText("تمدید یا ارتقای فوری اشتراک").performScrollTo().performClick()
        waitForText("تکمیل خرید: نیترو پرو ۳ ماهه")
    }

    @Test
    fun announcementFromTheConfigShowsAndStaysAwayOnceDismissed() {
        // Version 4 is above the 0 stored in setUp, so the announcement shows on first launch.
        BackendStandIn.putConfig("announcement", """{"enabled": true, "version": 4, "title": "سرورهای جدید ترکیه", "body": "مسیر تازه فعال شد"}""")
        launch()
        waitForText("سرورهای جدید ترکیه")
        compose.onNodeWithText("OK").performClick()
        waitUntil { compose.onAllNodesWithText("سرورهای جدید ترکیه").fetchSemanticsNodes().isEmpty() }
        // Relaunching proves that the dismissal was stored, not just hidden in the first
        // activity's state.
        scenario!!.close()
        launch()
        waitForText("ورود به پینگ‌راه")
        // Lets composition settle so that an announcement, if one were coming back, would exist
        // before its absence is asserted.
        compose.waitForIdle()
        compose.onNodeWithText("سرورهای جدید ترکیه").assertDoesNotExist()
    }

    @Test
    fun maintenanceInTheConfigShowsTheOverlay() {
        BackendStandIn.putConfig("maintenance", """{"enabled": true, "title": "ارتقای سرورها", "eta": "۲ ساعت"}""")
        launch()
        waitForText("ارتقای سرورها")
        compose.onNodeWithText("حالت نگهداری و بروزرسانی").assertExists()
        // The overlay hides the sign-in screen.
        compose.onNodeWithText("ورود به پینگ‌راه").assertDoesNotExist()
    }

    private fun activeNetworkIs(cm: ConnectivityManager, transport: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @Test
    fun networkChangeRerunsThePingAndRegistersTheIpWhileTheVpnIsUp() {
        signIn("09121110005")
        // Marks the VPN connected in the shared holder without starting the service; the screen
        // shows the disconnect text from this state alone.
        VpnStateHolder.setConnected(DnsMode.UDP_FAST)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        activeNetworkIs(cm, NetworkCapabilities.TRANSPORT_CELLULAR)
        launch()
        waitForText("قطع اتصال")
        val vm = viewModel()
        // Waits for a first finished ping on cellular so its measuredAtMs can serve as the
        // baseline.
        waitUntil {
            val state = vm.uiState.value
            state.networkTransport == NetworkTransportKind.CELLULAR && state.latency != null && !state.isPingBusy
        }
        val firstPing = vm.uiState.value.latency!!.measuredAtMs

        // Switch the active network to Wi-Fi and tell the registered callbacks, as Android would.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        activeNetworkIs(cm, NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }

        waitForText("با موفقیت ثبت و هماهنگ‌سازی شد")
        // A missing latency counts as 0, so the wait only ends on a ping measured after the first.
        waitUntil { (vm.uiState.value.latency?.measuredAtMs ?: 0) > firstPing }
    }
}
