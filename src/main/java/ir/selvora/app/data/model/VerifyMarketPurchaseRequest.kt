/*
 * Bundles a market name, SKU and purchase token into one kotlinx-serializable value.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyMarketPurchaseRequest(
    val market: String,
    val sku: String,
    val purchaseToken: String,
)
