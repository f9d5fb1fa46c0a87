/*
 * Serializable payload for creating a ticket; no field has a default, so all three are required.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketRequest(
    val subject: String,
    val department: String,
    val message: String
)
