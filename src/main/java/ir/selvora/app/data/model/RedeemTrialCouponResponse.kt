/*
 * Holds a decoded trial-coupon redemption reply and can reshape its account fields into a profile
 * response.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes, with empty lists and a null
 * subscription.
 */
@Serializable
data class RedeemTrialCouponResponse(
    val ok: Boolean = false,
    val hoursGranted: Int = 0,
    val couponCode: String = "",
    val messageFa: String = "",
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
     * Copies the eight account fields unchanged and drops ok, hoursGranted, couponCode and
     * messageFa.
     */
    fun toProfile(): UserProfileResponse =
        UserProfileResponse(
            user = user,
            subscription = subscription,
            currentIp = currentIp,
            isPublicIp = isPublicIp,
            isCurrentIpRegistered = isCurrentIpRegistered,
            registeredIps = registeredIps,
            orders = orders,
            dnsServers = dnsServers,
        )
}
