/*
 * Holds one parsed query's IPv4 addresses, UDP ports and raw DNS bytes.
 */
package ir.selvora.app.service

data class ParsedDnsQuery(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val dnsPayload: ByteArray,
)
