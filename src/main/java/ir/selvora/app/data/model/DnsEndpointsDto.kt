/*
 * Serializable resolver endpoint set; each field has a default, so decoding input that omits a key
 * keeps that default.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DnsEndpointsDto(
    val primaryIpv4: String = "203.0.113.10",
    val secondaryIpv4: String = "203.0.113.11",
    val dohUrl: String = "https://203.0.113.10:2053/dns-query",
    val dotHost: String = "dns.resolver.example",
    val turkeyRelayIp: String = "203.0.113.12",
)
