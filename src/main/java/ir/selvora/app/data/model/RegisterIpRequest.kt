/*
 * Serializable request body pairing a required label with an optional IP that defaults to null.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterIpRequest(
    val ip: String? = null,
    val label: String,
)
