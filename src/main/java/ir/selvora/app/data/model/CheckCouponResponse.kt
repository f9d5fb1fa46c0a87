/*
 * Holds a decoded coupon-check result, and its defaults let absent JSON keys decode as false,
 * empty, null or zero.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckCouponResponse(
    val valid: Boolean = false,
    val code: String = "",
    val titleFa: String? = null,
    val discountPercent: Int? = null,
    val discountAmountToman: Int = 0,
    val payableAmountToman: Int = 0,
    val error: String? = null,
)
