package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial payloads decode; the keys match CreateDomainRequestBody's
 * snake_case form.
 */
@Serializable
data class DomainRequestDto(
    val id: Long = 0L,
    @SerialName("domain_or_game") val domainOrGame: String = "",
    val status: String = "pending",
    @SerialName("admin_note") val adminNote: String? = null,
)
