/*
 * Holds a serializable response pairing an ok flag with user profile data, and turns it into a
 * UserProfileResponse holding the same values.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the body omits any field.
 */
@Serializable
data class DeleteIpResponse(
    val ok: Boolean = false,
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
     * Copies every field except ok, so callers lose the success flag.
     */
    fun toProfile(): UserProfileResponse = UserProfileResponse(
        user = user,
        subscription = subscription,
        currentIp = currentIp,
        isPublicIp = isPublicIp,
        isCurrentIpRegistered = isCurrentIpRegistered,
        registeredIps = registeredIps,
        orders = orders,
        dnsServers = dnsServers
    )
}
