/*
 * Single-ticket reply; absent fields decode to ok false and a default SupportTicketDto.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SingleTicketResponse(val ok: Boolean = false, val ticket: SupportTicketDto = SupportTicketDto())
