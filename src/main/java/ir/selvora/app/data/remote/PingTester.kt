/*
 * Measures latency to an Iran endpoint, a Turkey node and the relay node reported by the server's
 * public ping, running the three probes concurrently on the IO dispatcher. Each probe yields
 * milliseconds, or null on failure. The Iran and Turkey probes try TCP connects on several ports
 * in order, and the Iran probe falls back to an HTTP GET. The results are merged into one
 * LatencyMeasurement.
 */
package ir.selvora.app.data.remote

import ir.selvora.app.BuildConfig
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Endpoint latency test.
 * هر تارگت با اتصال TCP (و برای سرور ایران در صورت شکست، HTTP ساده) پینگ می‌شود.
 */
class PingTester(
    private val apiClient: NitroApiClient,
) {
    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .readTimeout(2500, TimeUnit.MILLISECONDS)
        .build()

    suspend fun measureAll(): LatencyMeasurement = coroutineScope {
        val iranDefer = async(Dispatchers.IO) { measureIranLatency() }
        val turkeyDefer = async(Dispatchers.IO) { measureTurkeyLatency() }
        val serverPingDefer = async(Dispatchers.IO) { apiClient.getPublicPing() }

        val iranMs = iranDefer.await()
        val turkeyMs = turkeyDefer.await()
        val serverResp = serverPingDefer.await()

        val serverMs: Int?
        var nodeOnline = false
        var yourIp: String? = null
        if (serverResp is ApiResult.Success) {
            yourIp = serverResp.data.yourIp
            // Prefers a node whose addr contains the Turkey IP or whose cc is TR, otherwise the
            // first node; with an empty node list serverMs stays null.
            val relayNode = serverResp.data.nodes.firstOrNull {
                it.addr.contains(BuildConfig.TURKEY_NODE_IP) || it.cc.equals("TR", ignoreCase = true)
            } ?: serverResp.data.nodes.firstOrNull()
            serverMs = relayNode?.let {
                nodeOnline = it.status.equals("ok", true) || it.status.equals("up", true) || it.status.equals("online", true)
                // Non-positive latencies are treated as unknown; 37.6 rounds to 38.
                it.latencyMs.takeIf { v -> v > 0 }?.roundToInt()
            }
        } else {
            serverMs = null
        }

        // If the direct Turkey probe failed, its figure is derived: with iranMs 40 and serverMs 60
        // it becomes 100, and with iranMs null it is serverMs alone.
        val finalTurkeyMs = turkeyMs ?: run {
            if (iranMs != null && serverMs != null) iranMs + serverMs else serverMs
        }

        // Turkey counts as reachable when the direct probe succeeded or the relay node's status is
        // ok, up or online, ignoring case.
        LatencyMeasurement(
            iranMs = iranMs,
            turkeyMs = finalTurkeyMs,
            turkeyRelayMs = serverMs,
            iranReachable = iranMs != null,
            turkeyReachable = turkeyMs != null || nodeOnline,
            detectedPublicIp = yourIp,
            measuredAtMs = System.currentTimeMillis(),
        )
    }

    private suspend fun measureIranLatency(): Int? = withContext(Dispatchers.IO) {
        // پینگ مستقیم به سرور ایران، با HTTP به‌عنوان جایگزین
        tcpConnectMs(BuildConfig.PRIMARY_DNS_IP, 2053, timeoutMs = 2200)
            ?: tcpConnectMs(BuildConfig.PRIMARY_DNS_IP, 8443, timeoutMs = 2200)
            ?: httpPingMs("${BuildConfig.API_BASE_URL.trimEnd('/')}${NitroApiClient.Paths.PUBLIC_PING}")
    }

    private suspend fun measureTurkeyLatency(): Int? = withContext(Dispatchers.IO) {
        val host = BuildConfig.TURKEY_NODE_IP
        tcpConnectMs(host, 443, timeoutMs = 1800)
            ?: tcpConnectMs(host, 80, timeoutMs = 1500)
            ?: tcpConnectMs(host, 53, timeoutMs = 1500)
    }

    private fun tcpConnectMs(host: String, port: Int, timeoutMs: Int): Int? {
        return try {
            Socket().use { socket ->
                val start = System.nanoTime()
                // The elapsed time is truncated to whole milliseconds and raised to at least 1, so
                // a successful connect never reports 0.
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun httpPingMs(url: String): Int? = try {
        val req = Request.Builder().url(url).get().build()
        val start = System.nanoTime()
        // A non-success HTTP status yields null, just like an exception.
        probeClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) null
            else ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
        }
    } catch (_: Exception) {
        null
    }
}
