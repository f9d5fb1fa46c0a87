/*
 * Holds one support ticket and its message thread for kotlinx.serialization; any key missing from
 * the input takes the default below.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketDto(
    val id: Long = 0,
    val subject: String = "",
    val department: String = "technical",
    val status: String = "open",
    @SerialName("created_at") val createdAt: String? = null,
    val messages: List<TicketMessageDto> = emptyList(),
)
