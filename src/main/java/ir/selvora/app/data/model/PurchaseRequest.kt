/*
 * Serializable purchase payload where only planId is required; the coupon, gateway and receipt
 * fields default to null.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseRequest(
    val planId: String,
    val couponCode: String? = null,
    val gateway: String? = null,
    val receiptInfo: String? = null,
)
