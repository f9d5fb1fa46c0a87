/*
 * Carries a decoded purchase reply; toProfile copies its account fields into a
 * UserProfileResponse.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class PurchaseResponse(
    val ok: Boolean = false,
    val trackId: String = "",
    val redirectUrl: String? = null,
    val waitingApproval: Boolean = false,
    val instantPaid: Boolean = false,
    val messageFa: String = "",
    val user: UserDto = UserDto(),
    val subscription: SubscriptionDto? = null,
    val currentIp: String? = null,
    val isPublicIp: Boolean = false,
    val isCurrentIpRegistered: Boolean = false,
    val registeredIps: List<RegisteredIpDto> = emptyList(),
    val orders: List<OrderDto> = emptyList(),
    val dnsServers: DnsEndpointsDto = DnsEndpointsDto()
) {
    /**
     * Arguments are positional: swapping the two adjacent Booleans would still compile but
     * misassign them.
     */
    fun toProfile() = UserProfileResponse(
        user, subscription, currentIp, isPublicIp, isCurrentIpRegistered, registeredIps, orders, dnsServers
    )
}
