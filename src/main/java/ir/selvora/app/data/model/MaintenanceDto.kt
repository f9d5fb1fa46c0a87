/*
 * Maintenance-mode settings held as a serializable data class.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as disabled, with empty texts and the status
 * page allowed.
 */
@Serializable
data class MaintenanceDto(
    val enabled: Boolean = false,
    val title: String = "",
    val message: String = "",
    val eta: String = "",
    val allowStatusPage: Boolean = true,
)
