/*
 * Decodes a verification reply; every field has a default, so absent JSON keys still decode, and
 * the reply converts into a profile response.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthVerifyResponse(
    val ok: Boolean = false,
    val isNewUser: Boolean = false,
    val token: String = "",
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
     * Arguments are positional, so their order must match UserProfileResponse's constructor; ok,
     * isNewUser and token are left out.
     */
    fun toProfile() = UserProfileResponse(
        user, subscription, currentIp, isPublicIp, isCurrentIpRegistered,
        registeredIps, orders, dnsServers
    )
}
