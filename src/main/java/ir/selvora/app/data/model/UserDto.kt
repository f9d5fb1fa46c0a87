/*
 * Holds a user's account, referral and wallet fields for kotlinx serialization; since every field
 * has a default, absent keys decode to zero or empty strings.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long = 0L,
    val phone: String = "",
    val displayName: String = "",
    val referralCode: String = "",
    val referralUrl: String = "",
    val walletBalanceToman: Int = 0,
    val referralsCount: Int = 0,
    val ipSyncToken: String = "",
    val quickSyncUrl: String = "",
)
