/*
 * Immutable state of the phone-and-OTP sign-in screen, with defaults for an empty, idle,
 * error-free start.
 */
package ir.selvora.app.ui.viewmodel

data class AuthUiState(
    val phoneInput: String = "",
    val otpInput: String = "",
    val otpSent: Boolean = false,
    val testOtpHint: String? = null,
    val resendCooldownSec: Int = 0,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
)
