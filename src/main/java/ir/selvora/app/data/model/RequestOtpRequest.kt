/*
 * Serializable body with one phone field, which is required because it has no default.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestOtpRequest(
    val phone: String,
)
