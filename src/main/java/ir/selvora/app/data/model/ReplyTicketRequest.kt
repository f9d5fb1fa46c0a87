/*
 * Request body with one required message field, serialized through kotlinx.serialization.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReplyTicketRequest(
    val message: String,
)
