/*
 * Serializable reply to an OTP request; defaults let decoding succeed when the JSON omits any
 * field.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestOtpResponse(
    val ok: Boolean = false,
    val phone: String = "",
    val expiresInSec: Int = 300,
    val smsSent: Boolean = false,
    val sandboxFallback: Boolean = false,
    val testOtpHint: String? = null,
)
