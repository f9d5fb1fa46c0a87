/*
 * Serializable registered-IP record; every field has a default, and updatedAt reads the JSON key
 * updated_at.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisteredIpDto(
    val id: Long = 0L,
    val ip: String = "",
    val label: String = "دستگاه من",
    @SerialName("updated_at") val updatedAt: Long = 0L,
)
