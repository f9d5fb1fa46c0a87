/*
 * Holds the app's website and Telegram links for kotlinx.serialization, and every field has a
 * default, so a payload lacking any key still decodes.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinksDto(
    val websiteUrl: String = "https://site.example",
    val telegramChannelUrl: String = "https://t.me/sample_channel",
    val telegramBotUsername: String = "sample_bot",
    val telegramBotUrl: String = "https://t.me/sample_bot",
    val telegramSupportUrl: String = "https://t.me/sample_bot",
)
