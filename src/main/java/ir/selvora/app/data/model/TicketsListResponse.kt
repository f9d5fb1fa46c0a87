/*
 * Decoded ticket-list reply: success flag plus tickets.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to false and an empty list.
 */
@Serializable
data class TicketsListResponse(
    val ok: Boolean = false,
    val tickets: List<SupportTicketDto> = emptyList()
)
