/*
 * Holds one subscription record for kotlinx.serialization, with a default for every field, so
 * absent keys decode to status "expired" and zero times.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val planId: String = "",
    val planNameFa: String = "",
    val status: String = "expired",
    val maxIps: Int = 1,
    val unlimitedTraffic: Boolean = true,
    val startsAt: Long = 0L,
    val expiresAt: Long = 0L,
    val remainingHours: Int = 0,
    val remainingDays: Int = 0
) {
    /**
     * Both checks must pass, so status "active" with remainingHours 0 still reads as inactive.
     */
    val isActive get() = status == "active" && remainingHours > 0
}
