package ir.selvora.app.service

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules DnsPacketCodec applies to TUN packets and to the reply packets it builds. */
class DnsPacketCodecTest {
    private val clientIp = byteArrayOf(10, 233.toByte(), 233.toByte(), 1)
    private val dnsPayload = ByteArray(17) { (it + 1).toByte() }

    /** A query packet from the client to the TUN's DNS server, built by the codec itself. */
    private fun queryPacket(dstPort: Int = 53, srcPort: Int = 40_001, dstIp: ByteArray = DnsPacketCodec.TUN_DNS_SERVER_IP) =
        DnsPacketCodec.buildUdpDnsResponsePacket(clientIp, srcPort, dstIp, dstPort, dnsPayload)!!

    private fun ByteArray.withUint16(offset: Int, value: Int) = copyOf().also {
        it[offset] = (value shr 8).toByte()
        it[offset + 1] = value.toByte()
    }

    private fun parse(packet: ByteArray, length: Int = packet.size) = DnsPacketCodec.parseUdpDnsPacket(packet, length)

    @Test
    fun parsesQueryIgnoringPaddingAndIpOptions() {
        val padded = queryPacket() + ByteArray(6)
        val parsed = parse(padded)!!
        assertArrayEquals(dnsPayload, parsed.dnsPayload)
        assertArrayEquals(clientIp, parsed.srcIp)
        assertEquals(40_001, parsed.srcPort)
        assertEquals(53, parsed.dstPort)

        // IHL 6: a 4-byte option sits between the IP and UDP headers.
        val plain = queryPacket()
        val withOption = (plain.copyOfRange(0, 20) + byteArrayOf(1, 1, 1, 0) + plain.copyOfRange(20, plain.size))
            .withUint16(2, plain.size + 4)
        withOption[0] = 0x46
        assertArrayEquals(dnsPayload, parse(withOption)!!.dnsPayload)
    }

    @Test
    fun rejectsMalformedPackets() {
        val packet = queryPacket()
        assertNull(parse(packet, 39))
        assertNull(parse(packet, packet.size + 1))
        assertNull(parse(packet.copyOf().also { it[0] = 0x65 }))
        assertNull(parse(packet.copyOf().also { it[0] = 0x44 }))
        assertNull(parse(packet.copyOf().also { it[9] = 6 }))
        // A total length or UDP length that cuts into the DNS header, or a UDP length past the packet.
        assertNull(parse(packet.withUint16(2, 39)))
        assertNull(parse(packet.withUint16(24, 19)))
        assertNull(parse(packet.withUint16(24, packet.size - 19)))
    }

    @Test
    fun rejectsFragmentsButNotDontFragment() {
        val packet = queryPacket()
        assertNotNull(parse(packet.withUint16(6, 0x4000)))
        assertNull(parse(packet.withUint16(6, 0x2000)))
        assertNull(parse(packet.withUint16(6, 0x0001)))
    }

    @Test
    fun rejectsWrongPortAddressOrZeroSourcePort() {
        assertNull(parse(queryPacket(dstPort = 5353)))
        assertNull(parse(queryPacket(srcPort = 0)))
        assertNull(parse(queryPacket(dstIp = byteArrayOf(8, 8, 8, 8))))
        val otherServer = queryPacket(dstIp = byteArrayOf(8, 8, 8, 8))
        assertNotNull(DnsPacketCodec.parseUdpDnsPacket(otherServer, otherServer.size, expectedDstIp = null))
    }

    @Test
    fun builtPacketsCarryValidChecksumsAndBoundedPayloads() {
        val packet = queryPacket()
        assertEquals(0, DnsPacketCodec.computeIpv4Checksum(packet))
        // Summing the pseudo-header with the whole datagram, its checksum included, gives all ones.
        val udpLength = packet.size - 20
        val pseudo = packet.copyOfRange(12, 20) + byteArrayOf(0, 17, (udpLength shr 8).toByte(), udpLength.toByte())
        val summed = pseudo + packet.copyOfRange(20, packet.size)
        assertEquals(0, DnsPacketCodec.computeIpv4Checksum(summed, summed.size))
        // A UDP checksum that computes to zero goes out as all ones: the payload's last word is set
        // to the checksum of the same packet without it.
        val first = DnsPacketCodec.buildUdpDnsResponsePacket(clientIp, 53, clientIp, 53, ByteArray(16))!!
        val zeroSum = ByteArray(16).also { it[14] = first[26]; it[15] = first[27] }
        val second = DnsPacketCodec.buildUdpDnsResponsePacket(clientIp, 53, clientIp, 53, zeroSum)!!
        assertArrayEquals(byteArrayOf(-1, -1), second.copyOfRange(26, 28))

        assertNull(DnsPacketCodec.buildUdpDnsResponsePacket(clientIp, 53, clientIp, 53, ByteArray(11)))
        assertNull(
            DnsPacketCodec.buildUdpDnsResponsePacket(clientIp, 53, clientIp, 53, ByteArray(DnsPacketCodec.MAX_DNS_REPLY_SIZE + 1)),
        )
        assertNull(DnsPacketCodec.buildUdpDnsResponsePacket(byteArrayOf(1, 2, 3), 53, clientIp, 53, dnsPayload))
    }
}
