/*
 * Starts DnsVpnService under Robolectric with the same intents the app sends, writes DNS query
 * packets into the TUN that ShadowTunBuilder captures and checks the reply packets and the status
 * that VpnStateHolder publishes. Each test starts the service in one DnsMode, asks for
 * game.selvora.test and expects gameIp in the answer, then waits for the success or failure
 * counters. The counters change asynchronously, so awaitStatus polls them. After each test
 * stopService sends the stop action to any service still running and starts DnsStandIn again,
 * because one test stops it.
 */
package ir.selvora.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.test.core.app.ApplicationProvider
import ir.selvora.app.data.model.DnsMode
import ir.selvora.stubs.BackendStandIn
import ir.selvora.stubs.DnsStandIn
import ir.selvora.stubs.ShadowTunBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The service's routing job: DNS queries written into the TUN stand-in, answered by the DNS stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val clientIp = byteArrayOf(10, 233.toByte(), 233.toByte(), 1)
    /**
     * The address expected in every answer for game.selvora.test; assertGameAnswer compares the
     * reply's last four bytes with it.
     */
    private val gameIp = byteArrayOf(10, 20, 30, 40)
    private var controller: ServiceController<DnsVpnService>? = null

    @Before
    fun startStandIns() {
        DnsStandIn.ensureStarted()
        BackendStandIn.ensureStarted()
    }

    @After
    fun stopService() {
        controller?.let { send(it, Intent("ir.selvora.app.action.STOP_DNS_VPN")) }
        // autoAnswersOverUdpAndCountsAFailureWhenTheUpstreamIsDown stops DnsStandIn, so it is
        // started again for the tests that follow.
        DnsStandIn.ensureStarted()
    }

    /** Starts the service with the intent MainViewModel.onVpnConsentGranted sends. */
    private fun start(mode: DnsMode): ServiceController<DnsVpnService> {
        val intent = Intent(context, DnsVpnService::class.java)
            .setAction("ir.selvora.app.action.START_DNS_VPN")
            .putExtra("extra_dns_mode", mode.id)
        // create() runs onCreate and startCommand(0, 1) delivers the start intent as the first
        // command, which is where the service begins routing and reports CONNECTED.
        return Robolectric.buildService(DnsVpnService::class.java, intent).create().startCommand(0, 1)
            .also { controller = it }
    }

    /** Delivers [intent] to the running service, as startService does. */
    private fun send(controller: ServiceController<DnsVpnService>, intent: Intent) {
        // Called directly with startId 2 because the controller has already delivered the first
        // command; idling the main looper then runs anything the service posted to the main thread
        // before the caller asserts.
        controller.get().onStartCommand(intent.setClass(context, DnsVpnService::class.java), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status() = VpnStateHolder.status.value

    private fun awaitStatus(condition: (VpnStatus) -> Boolean) {
        // Polls every 20 ms for up to 10 s and fails with the last status seen once the deadline
        // passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(status())) {
            assertTrue("status stayed ${status()}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** A wire-format A query for [name] with the given id. */
    private fun aQuery(name: String, id: Int): ByteArray {
        // Each label becomes its length byte followed by its bytes, so game.selvora.test gives 4
        // game 7 selvora 4 test.
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        // The 12-byte header holds the id big-endian, flags 0x0100 (recursion desired), one
        // question and no other records; after the name come its zero terminator, type A (1) and
        // class IN (1).
        return byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            labels.toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
    }

    /** Writes an A query for [name] from an app on the device into the TUN; returns the reply packet. */
    private fun ask(name: String, id: Int): ByteArray? {
        // The codec's reply builder is reused to make the query, with the client as source and the
        // TUN's DNS server as destination; source port 40000 + id lets each reply be matched to
        // its query.
        val packet = DnsPacketCodec.buildUdpDnsResponsePacket(
            srcIp = clientIp,
            srcPort = 40_000 + id,
            dstIp = DnsPacketCodec.TUN_DNS_SERVER_IP,
            dstPort = 53,
            dnsPayload = aQuery(name, id),
        )!!
        val tun = ShadowTunBuilder.tun!!
        tun.writePacket(packet)
        // Waits up to 1.5 s; null means no reply came back, which the upstream-down test expects.
        return tun.readPacket(timeoutMs = 1_500)
    }

    private fun onesComplementSum(bytes: ByteArray): Int {
        var sum = 0
        for (i in bytes.indices step 2) {
            // Sums big-endian 16-bit words; an odd last byte is paired with a zero.
            sum += ((bytes[i].toInt() and 0xFF) shl 8) or (bytes.getOrElse(i + 1) { 0 }.toInt() and 0xFF)
        }
        // Folds carries back in until the sum fits in 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF.
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum
    }

    /** The reply is from the TUN's DNS server to the asking app, with valid checksums and [gameIp]. */
    private fun assertGameAnswer(reply: ByteArray?, id: Int) {
        assertNotNull("no reply packet", reply)
        reply!!
        // A correct 20-byte IPv4 header, its checksum field included, sums to 0xFFFF.
        assertEquals(0xFFFF, onesComplementSum(reply.copyOfRange(0, 20)))
        // The UDP pseudo-header is the two addresses (bytes 12 to 19), a zero, protocol 17 and the
        // UDP length, taken here as packet size minus a 20-byte IP header.
        val pseudoHeader = reply.copyOfRange(12, 20) + byteArrayOf(0, 17) +
            byteArrayOf(((reply.size - 20) shr 8).toByte(), (reply.size - 20).toByte())
        assertEquals(0xFFFF, onesComplementSum(pseudoHeader + reply.copyOfRange(20, reply.size)))
        assertArrayEquals(DnsPacketCodec.TUN_DNS_SERVER_IP, reply.copyOfRange(12, 16))
        assertArrayEquals(clientIp, reply.copyOfRange(16, 20))
        // The reply must come from port 53 back to the query's source port, and bytes 28 and 29,
        // just after the 8-byte UDP header, must carry the query's id.
        assertEquals(53, ((reply[20].toInt() and 0xFF) shl 8) or (reply[21].toInt() and 0xFF))
        assertEquals(40_000 + id, ((reply[22].toInt() and 0xFF) shl 8) or (reply[23].toInt() and 0xFF))
        assertEquals(id, ((reply[28].toInt() and 0xFF) shl 8) or (reply[29].toInt() and 0xFF))
        assertArrayEquals(gameIp, reply.copyOfRange(reply.size - 4, reply.size))
    }

    @Test
    fun udpFastAnswersOverUdpInTheForegroundAndStopDisconnects() {
        val service = start(DnsMode.UDP_FAST)
        // start returns with CONNECTED already set, so no polling is needed here.
        assertEquals(VpnConnectionState.CONNECTED, status().state)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification must sit on a channel that has been created.
        assertNotNull(NotificationManagerCompat.from(context).getNotificationChannel(notification.channelId))

        assertGameAnswer(ask("game.selvora.test", 1), 1)
        awaitStatus { it.udpSuccessCount == 1L }
        // In this mode the answer must have come over UDP, with no DoH success counted.
        assertEquals(0L, status().dohSuccessCount)

        send(service, Intent("ir.selvora.app.action.STOP_DNS_VPN"))
        // The service is already stopped, so @After must not send the stop action again.
        controller = null
        assertEquals(VpnConnectionState.DISCONNECTED, status().state)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
    }

    @Test
    fun dohStrictAnswersOverDohUntilUpdateModeSwitchesToUdp() {
        val service = start(DnsMode.DOH_STRICT)
        assertGameAnswer(ask("game.selvora.test", 2), 2)
        awaitStatus { it.dohSuccessCount == 1L }
        assertEquals(0L, status().udpSuccessCount)

        // UPDATE_MODE changes the mode of the running service; the notification text must then
        // name the new mode, and the earlier DoH success is kept, not cleared.
        send(service, Intent("ir.selvora.app.action.UPDATE_MODE").putExtra("extra_dns_mode", DnsMode.UDP_FAST.id))
        assertEquals(DnsMode.UDP_FAST, status().activeDnsMode)
        // single() also requires that exactly one notification is posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains(DnsMode.UDP_FAST.titleFa))
        assertGameAnswer(ask("game.selvora.test", 3), 3)
        awaitStatus { it.udpSuccessCount == 1L }
        assertEquals(1L, status().dohSuccessCount)
    }

    @Test
    fun autoAnswersOverUdpAndCountsAFailureWhenTheUpstreamIsDown() {
        start(DnsMode.AUTO_DOH_FALLBACK)
        assertGameAnswer(ask("game.selvora.test", 4), 4)
        awaitStatus { it.udpSuccessCount == 1L }

        // With the upstream down the query gets no reply within the timeout and counts as one
        // failure, while queriesRouted stays at 1 and no DoH success is recorded.
        DnsStandIn.stop()
        assertNull(ask("game.selvora.test", 5))
        awaitStatus { it.failedCount == 1L }
        assertEquals(1L, status().queriesRouted)
        assertEquals(0L, status().dohSuccessCount)
    }
}
