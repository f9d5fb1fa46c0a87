/*
 * Announcement data decoded with kotlinx.serialization; every field has a default, so fields
 * absent from the input keep these values and enabled starts false.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementDto(
    val enabled: Boolean = false,
    val version: Int = 1,
    val title: String = "",
    val body: String = "",
    val type: String = "info",
    val ctaText: String = "",
    val ctaUrl: String = "",
    val target: String = "all",
    val dismissible: Boolean = true,
)
