/*
 * Holds one node's reported health, decoded from serialized data.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing fields take these defaults, so a record without a status reads as down.
 */
@Serializable
data class NodeHealthDto(
    val id: Int = 0,
    val name: String = "",
    val addr: String = "",
    val cc: String = "",
    val status: String = "down",
    val latencyMs: Double = 0.0,
    val openConns: Int = 0,
    val synced: Boolean = false,
)
