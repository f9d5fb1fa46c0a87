/*
 * Holds one ecosystem entry for kotlinx.serialization; a missing subtitle or item list decodes as
 * empty.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EcosystemDto(
    val id: String,
    val titleFa: String,
    val subtitleFa: String = "",
    val items: List<String> = emptyList(),
)
