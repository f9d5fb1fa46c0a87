// Stand-in for the TUN device that Android hands a VpnService (there is none under Robolectric, where
// VpnService.Builder.establish() returns null). ShadowTunBuilder, a Robolectric shadow of
// VpnService.Builder, makes establish() return a ParcelFileDescriptor over one end of a pair of
// connected loopback UDP sockets, so that each read or write on it carries one whole IP packet, as
// on a TUN. The other end is ShadowTunBuilder.tun, where a test or the start command writes DNS
// query packets in and reads the reply packets out. ShadowTunVpnService lets
// VpnService.protect(DatagramSocket) run: no tunnel carries this JVM's own sockets.
// Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED (surefire argLine): it takes the DatagramChannel's
// descriptor, and shuts its read side on close so that a waiting read sees end of file.
package ir.selvora.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {

    @Implementation
    fun establish(): ParcelFileDescriptor {
        tun?.close()
        return TunDevice().also { tun = it }.serviceEnd
    }

    companion object {
        /** The TUN the last establish() handed out, or null before the first. */
        @Volatile
        @JvmStatic
        var tun: TunDevice? = null
            private set
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

/** One stand-in TUN: [serviceEnd] is the service's descriptor, the rest is the device's side. */
class TunDevice internal constructor() : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val serviceChannel = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
    private val deviceSocket = DatagramSocket(InetSocketAddress(loopback, 0))

    init {
        serviceChannel.connect(deviceSocket.localSocketAddress)
        deviceSocket.connect(serviceChannel.localAddress)
    }

    private val serviceDescriptor =
        serviceChannel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(serviceChannel) as FileDescriptor
    internal val serviceEnd: ParcelFileDescriptor = ServiceEnd(serviceDescriptor)

    /** Writes one IP packet into the TUN, as an app's DNS lookup reaches it. */
    fun writePacket(packet: ByteArray) {
        deviceSocket.send(DatagramPacket(packet, packet.size))
    }

    /** Reads the next packet the service wrote into the TUN, or null when none comes within [timeoutMs]. */
    fun readPacket(timeoutMs: Int = 5_000): ByteArray? {
        deviceSocket.soTimeout = timeoutMs
        val packet = DatagramPacket(ByteArray(65_535), 65_535)
        return try {
            deviceSocket.receive(packet)
            packet.data.copyOf(packet.length)
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /** Ends the TUN: a read waiting on the service's descriptor wakes and sees end of file. */
    @Synchronized
    override fun close() {
        if (!serviceChannel.isOpen) return
        netShutdown.invoke(null, serviceDescriptor, SHUT_RD)
        serviceChannel.close()
        deviceSocket.close()
    }

    private inner class ServiceEnd(descriptor: FileDescriptor) : ParcelFileDescriptor(descriptor) {
        override fun close() = this@TunDevice.close()
    }

    private companion object {
        const val SHUT_RD = 0

        /** sun.nio.ch.Net.shutdown(fd, how): on Linux it wakes a read waiting on a connected UDP socket. */
        val netShutdown: Method = Class.forName("sun.nio.ch.Net")
            .getDeclaredMethod("shutdown", FileDescriptor::class.java, Int::class.java)
            .apply { isAccessible = true }
    }
}
