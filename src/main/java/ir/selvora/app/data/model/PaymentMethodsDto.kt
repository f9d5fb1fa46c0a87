/*
 * Holds the payment options as a kotlinx.serialization model, and each property has a default that
 * fills in when its key is absent.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName repeats its property name, so the keys match the unannotated fields.
 */
@Serializable
data class PaymentMethodsDto(
    val channel: String = "direct",
    val couponsEnabled: Boolean = true,
    val trialCouponsEnabled: Boolean = true,
    val inAppBillingOnly: Boolean = false,
    @SerialName("externalPaymentEnabled") val externalPaymentEnabled: Boolean = true,
    @SerialName("cardNumber") val cardNumber: String = "",
    @SerialName("cardHolder") val cardHolder: String = "",
    @SerialName("zarinpalEnabled") val zarinpalEnabled: Boolean = false,
    @SerialName("zibalEnabled") val zibalEnabled: Boolean = false,
    val instantDemo: Boolean = false,
    @SerialName("telegramBotUsername") val telegramBotUsername: String = "example_bot",
)
