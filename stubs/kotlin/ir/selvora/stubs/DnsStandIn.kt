// Stand-in for the upstream DNS servers that BuildConfig.PRIMARY_DNS_IP and SECONDARY_DNS_IP name
// (the real ones can't be had here): Debian's dnsmasq (apt-get install -y dnsmasq-base) run as a child
// process on 127.0.0.1 and 127.0.0.2 port 53 (as root), reading no resolv.conf or hosts file, with
// no upstream of its own and a few local names. BackendStandIn answers DOH_URL through relay().
package ir.selvora.stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

object DnsStandIn {
    private const val DNSMASQ = "/usr/sbin/dnsmasq"
    private const val DNS_PORT = 53
    private const val RELAY_TIMEOUT_MS = 2_000
    private const val START_TIMEOUT_MS = 10_000L
    private val listenAddresses = listOf("127.0.0.1", "127.0.0.2")

    /** The names it answers, with their IPv4 addresses. */
    private val localNames = mapOf(
        "game.selvora.test" to "10.20.30.40",
        "ps5.selvora.test" to "10.20.30.41",
        "store.selvora.test" to "10.20.30.42",
    )

    /** Starts dnsmasq unless this JVM already runs it, and returns once it answers. */
    @Synchronized
    fun ensureStarted() {
        if (runningDnsmasq().isEmpty()) {
            val command = listOf(
                DNSMASQ,
                "--keep-in-foreground",
                "--conf-file=/dev/null",
                "--no-resolv",
                "--no-hosts",
                "--pid-file",
                "--user=root",
                "--bind-interfaces",
                "--listen-address=${listenAddresses.joinToString(",")}",
                "--port=$DNS_PORT",
            ) + localNames.map { (name, ip) -> "--address=/$name/$ip" }
            ProcessBuilder(command).inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread(::stop))
        }
        val probe = probeQuery(localNames.keys.first())
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        while (relay(probe) == null) {
            check(System.currentTimeMillis() < deadline && runningDnsmasq().isNotEmpty()) {
                "dnsmasq did not answer on 127.0.0.1:$DNS_PORT (apt-get install -y dnsmasq-base; port 53 needs root)"
            }
            Thread.sleep(50)
        }
    }

    /** Stops the dnsmasq this JVM started, so the upstream is down until the next ensureStarted(). */
    @Synchronized
    fun stop() {
        runningDnsmasq().forEach {
            it.destroy()
            it.onExit().get(5, TimeUnit.SECONDS)
        }
    }

    /** Sends a wire-format DNS query to 127.0.0.1:53 and returns the answer, or null on failure. */
    fun relay(query: ByteArray): ByteArray? = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = RELAY_TIMEOUT_MS
            socket.connect(InetSocketAddress(listenAddresses.first(), DNS_PORT))
            socket.send(DatagramPacket(query, query.size))
            val reply = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(reply)
            reply.data.copyOf(reply.length)
        }
    } catch (e: IOException) {
        null
    }

    private fun runningDnsmasq(): List<ProcessHandle> =
        ProcessHandle.current().children()
            .filter { child -> child.info().command().map { it.endsWith("dnsmasq") }.orElse(false) }
            .toList()

    /** An A query for [name]: header (id, recursion desired, one question), then the question. */
    private fun probeQuery(name: String): ByteArray {
        val header = byteArrayOf(0x5E, 0x1F, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        return header + labels.toByteArray() + byteArrayOf(0x00, 0x00, 0x01, 0x00, 0x01)
    }
}
