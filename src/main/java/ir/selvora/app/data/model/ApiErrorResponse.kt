/*
 * Error body decoded with kotlinx.serialization; error stays null when the field is absent.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val error: String? = null,
)
