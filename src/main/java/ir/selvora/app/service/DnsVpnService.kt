/*
 * Runs a foreground VpnService whose tunnel receives DNS queries and answers them from upstream
 * servers. onStartCommand dispatches the start, mode-update and stop actions; start and update
 * first resolve a DnsMode on the main thread through withMode. startVpn establishes the TUN and
 * starts a daemon reader thread, which parses each packet and launches answer on the IO scope.
 * answer resolves by the volatile mode, writes the reply under a lock on the shared output stream
 * and reports counts to VpnStateHolder. Closing the TUN is what ends a waiting read.
 */
package ir.selvora.app.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import ir.selvora.app.BuildConfig
import ir.selvora.app.R
import ir.selvora.app.SelvoRaApp
import ir.selvora.app.data.model.DnsMode
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Local DNS VPN. The TUN's DNS server and only route is [DnsPacketCodec.TUN_DNS_SERVER_IP], so only
 * DNS queries come in; each one is answered over UDP port 53 or DNS-over-HTTPS as the active
 * [DnsMode] says, and the reply goes back into the TUN. [VpnStateHolder] carries the status the UI shows.
 */
class DnsVpnService : VpnService() {

    /**
     * SupervisorJob stops one failing answer from cancelling the others. onDestroy cancels the
     * scope, which drops any answers still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tun: ParcelFileDescriptor? = null

    /**
     * Written on the main thread and read by the reader thread's loop, which is why it is
     * volatile. false ends the loop at its next check.
     */
    @Volatile
    private var running = false

    /**
     * Read by every answer coroutine, so an UPDATE_MODE applies to the next query without
     * rebuilding the tunnel.
     */
    @Volatile
    private var mode: DnsMode = DnsMode.AUTO_DOH_FALLBACK

    /**
     * Created on first DoH use. Its sockets are protected so DoH traffic leaves outside the VPN,
     * and callTimeout caps the whole call, from connect to body, at DOH_TIMEOUT_MS.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .socketFactory(ProtectedSocketFactory())
            .callTimeout(DOH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestedModeId = intent?.getStringExtra(EXTRA_DNS_MODE)
        when (intent?.action) {
            ACTION_START_DNS_VPN -> withMode(requestedModeId) { startVpn(it) }
            // Changes the mode in place: the tunnel stays as it is, and only the status and the
            // notification text are refreshed.
            ACTION_UPDATE_MODE -> withMode(requestedModeId) {
                mode = it
                VpnStateHolder.setMode(it)
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(it))
            }
            ACTION_STOP_DNS_VPN -> stopVpn()
        }
        // With START_NOT_STICKY the system doesn't restart the service after its process is
        // killed, so the VPN stays down until a new start intent. An intent with no known action
        // does nothing.
        return START_NOT_STICKY
    }

    /**
     * Called when the VPN permission is taken away, by the user or by another VPN app starting.
     * Shutdown then follows the same path as an explicit stop.
     */
    override fun onRevoke() {
        stopVpn()
    }

    /**
     * running is cleared before the TUN is closed, so the reader leaves its loop. Pending answers
     * are then cancelled with the scope.
     */
    override fun onDestroy() {
        running = false
        closeTun()
        scope.cancel()
        super.onDestroy()
    }

    /** Runs [block] on the main thread with the mode the extra names, or the stored mode without one. */
    private fun withMode(modeId: String?, block: (DnsMode) -> Unit) {
        // Main.immediate lets block start at once when already on the main thread, where
        // onStartCommand runs, so startVpn and the notification updates happen on the main thread.
        scope.launch(Dispatchers.Main.immediate) {
            val settingsDataStore = (application as SelvoRaApp).container.settingsDataStore
            block(if (modeId != null) DnsMode.fromId(modeId) else settingsDataStore.getDnsMode())
        }
    }

    private fun startVpn(startMode: DnsMode) {
        // A second start closes the previous tunnel first, which ends the previous reader's
        // pending read.
        running = false
        closeTun()
        mode = startMode
        VpnStateHolder.setConnecting(startMode)
        // startForeground comes before establish, so the service is already in the foreground
        // while the tunnel is built. On Android 8 and later, the channel from
        // ensureNotificationChannel must already exist for this notification.
        startForeground(NOTIFICATION_ID, buildNotification(startMode))

        val dnsServer = InetAddress.getByAddress(DnsPacketCodec.TUN_DNS_SERVER_IP)
        val descriptor = try {
            // Only the one DNS server address is routed into the tunnel, as a /32, so all other
            // traffic keeps its normal route. The client address is also a single /32 host.
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByAddress(TUN_CLIENT_IP), 32)
                .addDnsServer(dnsServer)
                .addRoute(dnsServer, 32)
            // From Android 10 the TUN is put in blocking mode, so reads wait for a packet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setBlocking(true)
            // establish returns null when the app isn't prepared as the VPN, for example when the
            // permission was never granted or was revoked. Any exception from the builder is
            // treated the same way.
            builder.establish()
        } catch (e: Exception) {
            null
        }
        // On failure the notification is removed and the service stops, and VpnStateHolder is left
        // in its error state rather than disconnected.
        if (descriptor == null) {
            VpnStateHolder.setError("ساخت تونل VPN ممکن نشد؛ دسترسی VPN را دوباره تأیید کنید.")
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        tun = descriptor
        running = true
        VpnStateHolder.setConnected(startMode)
        // The reader is a daemon thread because read blocks. It is given the descriptor itself,
        // not tun, which a later close sets to null.
        thread(name = "dns-vpn-reader", isDaemon = true) { readPackets(descriptor) }
    }

    /**
     * Unlike onDestroy, this also removes the notification and reports the disconnected state.
     */
    private fun stopVpn() {
        running = false
        closeTun()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        VpnStateHolder.setDisconnected()
        stopSelf()
    }

    /**
     * tun is cleared even when close fails, so a later stop or start never sees the old
     * descriptor.
     */
    private fun closeTun() {
        try {
            tun?.close()
        } catch (e: IOException) {
            // Already closed.
        }
        tun = null
    }

    /** Reads one IP packet at a time until the TUN is closed; each DNS query is answered on its own. */
    private fun readPackets(descriptor: ParcelFileDescriptor) {
        // Both streams share the one descriptor. Packets read from it are queries, and packets
        // written to it are delivered to the app that asked.
        val input = FileInputStream(descriptor.fileDescriptor)
        val output = FileOutputStream(descriptor.fileDescriptor)
        // One buffer is reused for every read. What parseUdpDnsPacket returns must not share it,
        // because the next read overwrites it while answer may still be running.
        val buffer = ByteArray(MAX_PACKET_SIZE)
        try {
            while (running) {
                val length = input.read(buffer)
                if (length < 0) break
                // A non-blocking TUN (before Android 10) reads 0 bytes while it is idle.
                if (length == 0) {
                    Thread.sleep(IDLE_POLL_MS)
                    continue
                }
                // A null parse result drops the packet with no reply and no failure count.
                val query = DnsPacketCodec.parseUdpDnsPacket(buffer, length) ?: continue
                // Each query gets its own coroutine, so a slow upstream doesn't hold up reading
                // the next packet.
                scope.launch { answer(query, output) }
            }
        } catch (e: IOException) {
            // The TUN was closed while a read was waiting.
        }
    }

    private fun answer(query: ParsedDnsQuery, output: FileOutputStream) {
        // AUTO_DOH_FALLBACK tries DoH only when both UDP servers failed, and usedDoh records which
        // path produced the reply for the counters. Worst case in that mode: 2 s + 2 s of UDP
        // timeouts plus the 5 s DoH cap, about 9 s.
        val (reply, usedDoh) = when (mode) {
            DnsMode.UDP_FAST -> resolveOverUdp(query.dnsPayload) to false
            DnsMode.DOH_STRICT -> resolveOverDoh(query.dnsPayload) to true
            DnsMode.AUTO_DOH_FALLBACK ->
                resolveOverUdp(query.dnsPayload)?.let { it to false } ?: (resolveOverDoh(query.dnsPayload) to true)
        }
        // The reply swaps the query's addresses and ports, so it appears to come from the DNS
        // server the app asked.
        val packet = reply?.let {
            DnsPacketCodec.buildUdpDnsResponsePacket(
                srcIp = query.dstIp,
                srcPort = query.dstPort,
                dstIp = query.srcIp,
                dstPort = query.srcPort,
                dnsPayload = it,
            )
        }
        // A null packet counts as one failure, and the querying app gets no answer and has to time
        // out on its own.
        if (packet == null) {
            VpnStateHolder.recordFailure()
            return
        }
        try {
            // Answers run in parallel coroutines, so the lock keeps each whole-packet write from
            // interleaving with another.
            synchronized(output) { output.write(packet) }
            VpnStateHolder.recordSuccess(usedDoh)
        } catch (e: IOException) {
            VpnStateHolder.recordFailure()
        }
    }

    /** Asks the primary and then the secondary DNS server over UDP port 53; null when neither answers. */
    private fun resolveOverUdp(dnsQuery: ByteArray): ByteArray? {
        // Each server gets a fresh socket, protected so the query leaves outside the VPN, with a
        // 2-second receive timeout.
        for (server in listOf(BuildConfig.PRIMARY_DNS_IP, BuildConfig.SECONDARY_DNS_IP)) {
            try {
                DatagramSocket().use { socket ->
                    protect(socket)
                    socket.soTimeout = UDP_TIMEOUT_MS
                    // connect makes the socket discard datagrams from any other address, so only
                    // the chosen server's reply is received.
                    socket.connect(InetAddress.getByName(server), DNS_PORT)
                    socket.send(DatagramPacket(dnsQuery, dnsQuery.size))
                    val reply = DatagramPacket(ByteArray(MAX_PACKET_SIZE), MAX_PACKET_SIZE)
                    socket.receive(reply)
                    // Because use is inline, this return exits resolveOverUdp directly. The copy
                    // trims the reply to its real length.
                    return reply.data.copyOf(reply.length)
                }
            } catch (e: IOException) {
                // Timed out or unreachable: the next server is tried.
            }
        }
        return null
    }

    /** Posts the wire query to [BuildConfig.DOH_URL] (RFC 8484); null on any failure. */
    private fun resolveOverDoh(dnsQuery: ByteArray): ByteArray? {
        // The DNS message is sent as a POST, with the dns-message media type used for both the
        // body and the Accept header.
        val request = Request.Builder()
            .url(BuildConfig.DOH_URL)
            .header("Accept", DNS_MESSAGE)
            .post(dnsQuery.toRequestBody(DNS_MESSAGE.toMediaType()))
            .build()
        return try {
            // A non-2xx status yields null just like a network error, and the caller counts either
            // one as a failure.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Used for the first foreground notification and re-posted under the same id on mode updates,
     * which replaces the existing one.
     */
    private fun buildNotification(activeMode: DnsMode) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("DNS فعال است: ${activeMode.titleFa}")
            .setOngoing(true)
            .build()

    /** Hands OkHttp sockets that [protect] keeps out of the tunnel. */
    private inner class ProtectedSocketFactory : SocketFactory() {
        // The platform default factory creates every socket, and this class only adds protect.
        private val base = getDefault()

        override fun createSocket(): Socket = base.createSocket().also { protect(it) }

        override fun createSocket(host: String, port: Int): Socket =
            base.createSocket(host, port).also { protect(it) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            base.createSocket(host, port, localHost, localPort).also { protect(it) }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            base.createSocket(host, port).also { protect(it) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            base.createSocket(address, port, localAddress, localPort).also { protect(it) }
    }

    /**
     * The action and extra names are the intent contract callers use to start, update and stop the
     * service.
     */
    companion object {
        const val ACTION_START_DNS_VPN = "ir.selvora.app.action.START_DNS_VPN"
        const val ACTION_STOP_DNS_VPN = "ir.selvora.app.action.STOP_DNS_VPN"
        const val ACTION_UPDATE_MODE = "ir.selvora.app.action.UPDATE_MODE"
        const val EXTRA_DNS_MODE = "extra_dns_mode"

        private const val CHANNEL_ID = "dns_vpn"
        private const val NOTIFICATION_ID = 1053
        private const val DNS_PORT = 53
        private const val DNS_MESSAGE = "application/dns-message"
        private const val UDP_TIMEOUT_MS = 2_000
        private const val DOH_TIMEOUT_MS = 5_000L
        private const val IDLE_POLL_MS = 20L
        /**
         * Bounds both the TUN read buffer and the UDP reply buffer, and a longer datagram is cut
         * to this size.
         */
        private const val MAX_PACKET_SIZE = 32_767
        private val TUN_CLIENT_IP: ByteArray = byteArrayOf(10, 233.toByte(), 233.toByte(), 1)

        /** Creates the low-importance channel of the service's foreground notification. */
        fun ensureNotificationChannel(context: Context) {
            // IMPORTANCE_LOW shows the ongoing notification without sound. Creating a channel that
            // already exists does no harm, so this can run repeatedly.
            val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.vpn_channel_name))
                .setDescription(context.getString(R.string.vpn_channel_description))
                .build()
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }
    }
}
