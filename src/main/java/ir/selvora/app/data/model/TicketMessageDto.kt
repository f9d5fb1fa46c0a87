/*
 * Holds one message in a ticket thread; snake_case keys map through SerialName, and missing keys
 * take the defaults.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketMessageDto(
    val id: Long = 0,
    @SerialName("is_staff") val isStaff: Boolean = false,
    val body: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
