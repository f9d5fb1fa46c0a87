/*
 * Serializable coupon code and plan id; both fields are required when decoding.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckCouponRequest(val code: String, val planId: String)
