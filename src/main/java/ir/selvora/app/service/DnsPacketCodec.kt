/*
 * Pulls DNS queries out of raw IPv4/UDP packets read from a TUN interface and wraps DNS replies
 * back into IPv4/UDP packets. parseUdpDnsPacket checks the headers one step at a time and returns
 * null on the first mismatch. On success it yields the addresses, the ports and the DNS bytes.
 * buildUdpDnsResponsePacket lays out a fixed 20-byte IPv4 header, an 8-byte UDP header and the
 * payload, then fills in both checksums. Both checksum helpers use the same one's-complement sum
 * over big-endian 16-bit words.
 */
package ir.selvora.app.service

object DnsPacketCodec {
    private const val PROTO_UDP = 0x11
    private const val DNS_PORT = 53
    private const val IPV4_MIN_HEADER = 20
    private const val UDP_HEADER = 8
    /**
     * Twelve bytes is the fixed DNS header, so both parsing and building reject shorter payloads.
     */
    private const val MIN_DNS_SIZE = 12
    /** Largest DNS payload accepted when building a response packet. */
    const val MAX_DNS_REPLY_SIZE = 1400

    /**
     * This is the default for expectedDstIp, so parsing accepts only queries sent to this address
     * unless the caller passes null.
     */
    val TUN_DNS_SERVER_IP: ByteArray = byteArrayOf(10, 233.toByte(), 233.toByte(), 2)

    /**
     * Parses an IPv4 UDP packet where the destination port is 53.
     *
     * @param packet full IP packet read from TUN
     * @param length actual packet length
     * @param expectedDstIp when not null, the packet's destination IP must equal it
     */
    fun parseUdpDnsPacket(
        packet: ByteArray,
        length: Int,
        expectedDstIp: ByteArray? = TUN_DNS_SERVER_IP,
    ): ParsedDnsQuery? {
        // At least 20+8+12=40 bytes are needed, and length must not exceed the buffer, so the
        // fixed-offset reads below stay in bounds.
        if (length < IPV4_MIN_HEADER + UDP_HEADER + MIN_DNS_SIZE || length > packet.size) return null

        val version = (packet[0].toInt() ushr 4) and 0xF
        if (version != 4) return null

        // The low nibble counts 32-bit words; for example, a first byte of 0x46 gives 6*4=24
        // bytes, which means options are present.
        val ipHeaderLen = (packet[0].toInt() and 0xF) * 4
        if (ipHeaderLen < IPV4_MIN_HEADER || length < ipHeaderLen + UDP_HEADER + MIN_DNS_SIZE) return null

        val totalLen = readUint16(packet, 2)
        // Taking the smaller of the bytes read and the IPv4 total length ignores trailing padding
        // and caps a total length that claims more than was read.
        val packetLen = minOf(length, totalLen)
        if (packetLen < ipHeaderLen + UDP_HEADER + MIN_DNS_SIZE) return null

        val fragment = readUint16(packet, 6)
        // The mask keeps the More Fragments flag and the fragment offset; any nonzero value marks
        // a fragment, which is dropped, while the Don't Fragment bit is ignored.
        if ((fragment and 0x3FFF) != 0) return null

        val protocol = packet[9].toInt() and 0xFF
        if (protocol != PROTO_UDP) return null

        // The addresses are copied into new 4-byte arrays, so the result does not share the
        // caller's packet buffer.
        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)

        if (expectedDstIp != null && !dstIp.contentEquals(expectedDstIp)) return null

        val srcPort = readUint16(packet, ipHeaderLen)
        val dstPort = readUint16(packet, ipHeaderLen + 2)
        // A UDP source port of 0 means the sender expects no reply, so such packets are refused.
        if (dstPort != DNS_PORT || srcPort == 0) return null

        val udpLen = readUint16(packet, ipHeaderLen + 4)
        // udpLen includes its own 8-byte header; with a 20-byte IP header, a udpLen of 50 needs
        // packetLen of at least 70.
        if (udpLen < UDP_HEADER + MIN_DNS_SIZE || ipHeaderLen + udpLen > packetLen) return null

        // The payload ends where the UDP length says, so any bytes past the datagram are dropped.
        val dnsPayload = packet.copyOfRange(ipHeaderLen + UDP_HEADER, ipHeaderLen + udpLen)
        return ParsedDnsQuery(srcIp, dstIp, srcPort, dstPort, dnsPayload)
    }

    /**
     * Builds an IPv4/UDP response packet with IP and UDP checksums.
     */
    fun buildUdpDnsResponsePacket(
        srcIp: ByteArray,
        srcPort: Int,
        dstIp: ByteArray,
        dstPort: Int,
        dnsPayload: ByteArray,
        packetId: Int = 0,
    ): ByteArray? {
        if (srcIp.size != 4 || dstIp.size != 4) return null
        // With the cap, the largest packet is 20+8+1400=1428 bytes; a larger reply makes the
        // method return null.
        if (dnsPayload.size < MIN_DNS_SIZE || dnsPayload.size > MAX_DNS_REPLY_SIZE) return null

        val udpLength = UDP_HEADER + dnsPayload.size
        val ipTotalLength = IPV4_MIN_HEADER + udpLength
        val out = ByteArray(ipTotalLength)

        // IPv4
        out[0] = 0x45
        out[1] = 0
        writeUint16(out, 2, ipTotalLength)
        writeUint16(out, 4, packetId and 0xFFFF)
        // 0x40 sets Don't Fragment with a zero fragment offset, and 64 is the TTL.
        out[6] = 0x40
        out[7] = 0
        out[8] = 64
        out[9] = PROTO_UDP.toByte()
        // The checksum field must be zero while the header checksum is summed.
        out[10] = 0
        out[11] = 0
        System.arraycopy(srcIp, 0, out, 12, 4)
        System.arraycopy(dstIp, 0, out, 16, 4)

        // No options are written, so the header checksum covers exactly 20 bytes.
        val ipChecksum = computeIpv4Checksum(out, IPV4_MIN_HEADER)
        writeUint16(out, 10, ipChecksum)

        // UDP
        val udpOffset = IPV4_MIN_HEADER
        writeUint16(out, udpOffset, srcPort)
        writeUint16(out, udpOffset + 2, dstPort)
        writeUint16(out, udpOffset + 4, udpLength)
        // The UDP checksum field is zeroed so that it does not count toward its own sum.
        writeUint16(out, udpOffset + 6, 0)
        System.arraycopy(dnsPayload, 0, out, udpOffset + UDP_HEADER, dnsPayload.size)

        val udpChecksum = computeUdpIpv4Checksum(
            srcIp = srcIp,
            dstIp = dstIp,
            packet = out,
            udpOffset = udpOffset,
            udpLength = udpLength,
        )
        // A computed zero checksum is sent as all ones
        writeUint16(out, udpOffset + 6, if (udpChecksum != 0) udpChecksum else 0xFFFF)

        return out
    }

    /**
     * Sums the pseudo-header (both addresses, the protocol and the UDP length), then the UDP
     * header and payload, folds the carries and returns the complement.
     */
    private fun computeUdpIpv4Checksum(
        srcIp: ByteArray,
        dstIp: ByteArray,
        packet: ByteArray,
        udpOffset: Int,
        udpLength: Int,
    ): Int {
        var sum = 0L
        sum += ((srcIp[0].toInt() and 0xFF) shl 8 or (srcIp[1].toInt() and 0xFF))
        sum += ((srcIp[2].toInt() and 0xFF) shl 8 or (srcIp[3].toInt() and 0xFF))
        sum += ((dstIp[0].toInt() and 0xFF) shl 8 or (dstIp[1].toInt() and 0xFF))
        sum += ((dstIp[2].toInt() and 0xFF) shl 8 or (dstIp[3].toInt() and 0xFF))
        sum += PROTO_UDP
        sum += udpLength

        var i = 0
        while (i + 1 < udpLength) {
            val word =
                ((packet[udpOffset + i].toInt() and 0xFF) shl 8) or (packet[udpOffset + i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        // For an odd length, the last byte is padded with a zero low byte; for example, with
        // udpLength 29 the loop covers 28 bytes and byte 28 is shifted left by 8.
        if (i < udpLength) {
            sum += (packet[udpOffset + i].toInt() and 0xFF) shl 8
        }
        // Carries fold back into the low 16 bits; for example, 0x21234 becomes 0x1234+0x2=0x1236.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Uses the same sum without a pseudo-header; run over a header that already holds a correct
     * checksum, it returns 0.
     */
    fun computeIpv4Checksum(header: ByteArray, length: Int = IPV4_MIN_HEADER): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < length) {
            val word = ((header[i].toInt() and 0xFF) shl 8) or (header[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        if (i < length) {
            sum += (header[i].toInt() and 0xFF) shl 8
        }
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Reads big-endian; the caller must make sure offset+1 is inside buf.
     */
    private fun readUint16(buf: ByteArray, offset: Int): Int =
        ((buf[offset].toInt() and 0xFF) shl 8) or (buf[offset + 1].toInt() and 0xFF)

    /**
     * Only the low 16 bits are written; for example, 0x12345 becomes the bytes 0x23 and 0x45.
     */
    private fun writeUint16(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 1] = (value and 0xFF).toByte()
    }
}
