/*
 * Enumerates three DNS transport modes, each carrying a string id plus Persian title, subtitle and
 * badge texts for display; fromId maps a stored id back to its mode.
 */
package ir.selvora.app.data.model

enum class DnsMode(
    val id: String,
    val titleFa: String,
    val subtitleFa: String,
    val badgeFa: String,
) {
    AUTO_DOH_FALLBACK(
        id = "AUTO_DOH_FALLBACK",
        titleFa = "هوشمند (UDP سریع + پشتیبان DoH)",
        subtitleFa = "ابتدا با UDP پورت ۵۳ کمترین پینگ را می‌گیرد و در صورت اختلال اپراتور، " +
            "خودکار به DoH رمزنگاری‌شده سوئیچ می‌کند.",
        badgeFa = "پیشنهادی",
    ),
    DOH_STRICT(
        id = "DOH_STRICT",
        titleFa = "ضد-اختلال سیم‌کارت (فقط DoH رمزنگاری‌شده)",
        subtitleFa = "تمام درخواست‌های DNS را مستقیم از بستر رمزنگاری‌شده HTTP/2 HTTPS ارسال " +
            "می‌کند؛ مقاوم در برابر محدودیت UDP همراه اول و ایرانسل.",
        badgeFa = "ضد-تحریم سیم‌کارت",
    ),
    UDP_FAST(
        id = "UDP_FAST",
        titleFa = "حالت گیمینگ خالص (فقط UDP پورت ۵۳)",
        subtitleFa = "کمترین سربار ممکن روی وای‌فای و اینترنت ثابت بدون تاخیر TLS.",
        badgeFa = "مخصوص Wi-Fi",
    );

    /**
     * Matching compares raw against the id property, not the enum name, so a null raw also yields
     * the default; every id here equals its constant name.
     */
    companion object {
        // Unknown or missing ids fall back to AUTO_DOH_FALLBACK.
        fun fromId(raw: String?): DnsMode =
            values().firstOrNull { it.id == raw } ?: AUTO_DOH_FALLBACK
    }
}
