/*
 * Carries the reply to an IP registration and reshapes its profile fields into a
 * UserProfileResponse; defaults let absent JSON fields decode as false, null or empty.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterIpResponse(
    val ok: Boolean = false,
    val registeredIp: String? = null,
    val user: UserDto = UserDto(),
    val subscription: SubscriptionDto? = null,
    val currentIp: String? = null,
    val isPublicIp: Boolean = false,
    val isCurrentIpRegistered: Boolean = false,
    val registeredIps: List<RegisteredIpDto> = emptyList(),
    val orders: List<OrderDto> = emptyList(),
    val dnsServers: DnsEndpointsDto = DnsEndpointsDto(),
) {
    /**
     * Omits ok and registeredIp; arguments are positional, so their order must match
     * UserProfileResponse's constructor.
     */
    fun toProfile(): UserProfileResponse = UserProfileResponse(
        user,
        subscription,
        currentIp,
        isPublicIp,
        isCurrentIpRegistered,
        registeredIps,
        orders,
        dnsServers,
    )
}
