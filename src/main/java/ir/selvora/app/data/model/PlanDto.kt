/*
 * Holds one plan's fields as a serializable data class, and only id and nameFa must be present
 * when decoding.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing key decodes to its default, for example durationDays 30 and maxIps 1.
 */
@Serializable
data class PlanDto(
    val id: String,
    val nameFa: String,
    val nameEn: String = "",
    val badgeFa: String = "",
    val durationDays: Int = 30,
    val priceToman: Int = 0,
    val marketSku: String = "",
    val maxIps: Int = 1,
    val unlimitedTraffic: Boolean = true,
    val popular: Boolean = false,
    val featuresFa: List<String> = emptyList(),
)
