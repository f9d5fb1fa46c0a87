/*
 * Serializable reply to creating a domain request; every field has a default, so decoding succeeds
 * when a key is missing.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateDomainRequestResponse(
    val ok: Boolean = false,
    val request: DomainRequestDto = DomainRequestDto(),
    val messageFa: String = ""
)
