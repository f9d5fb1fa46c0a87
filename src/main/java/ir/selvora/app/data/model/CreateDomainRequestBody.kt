/*
 * Serializable request body whose single field is written under the JSON key domain_or_game.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDomainRequestBody(
    @SerialName("domain_or_game") val domainOrGame: String,
)
