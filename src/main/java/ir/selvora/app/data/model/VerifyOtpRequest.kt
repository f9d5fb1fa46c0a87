/*
 * Bundles a phone number, code and device name into one kotlinx-serializable value.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpRequest(
    val phone: String,
    val code: String,
    val deviceName: String,
)
