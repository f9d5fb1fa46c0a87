/*
 * Serializable ping reply; JSON fields that are absent fall back to ok true, a zero timestamp, a
 * null IP and no nodes.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicPingResponse(
    val ok: Boolean = true,
    val ts: Long = 0L,
    val yourIp: String? = null,
    val nodes: List<NodeHealthDto> = emptyList(),
)
