/*
 * Serializable request body carrying a single trial coupon code to redeem.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RedeemTrialCouponRequest(
    val code: String
)
