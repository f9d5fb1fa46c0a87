/*
 * Serializable brand names, tagline and domain; each has a default, used when that field is absent
 * from decoded input.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BrandInfo(
    val nameFa: String = "پینگ‌راه",
    val nameEn: String = "PingRah",
    val taglineFa: String = "بهینه‌سازی مسیر شبکه و کاهش پینگ بازی‌های آنلاین",
    val domain: String = "brand.example"
)
