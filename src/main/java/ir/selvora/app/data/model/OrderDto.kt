/*
 * Carries one order record between JSON and Kotlin, mapping snake_case keys onto camelCase
 * properties.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to zero or empty values
 * instead of failing.
 */
@Serializable
data class OrderDto(
    val id: Long = 0L,
    @SerialName("plan_id") val planId: String = "",
    @SerialName("amount_toman") val amountToman: Int = 0,
    val gateway: String = "",
    @SerialName("track_id") val trackId: String = "",
    val status: String = "",
    @SerialName("created_at") val createdAt: Long = 0L
)
