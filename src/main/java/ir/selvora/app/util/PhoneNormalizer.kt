package ir.selvora.app.util

import java.util.Locale

/**
 * Digit, phone, IP and price text helpers. Persian (۰-۹) and Arabic-Indic (٠-٩) digits are read as
 * ASCII digits, so whatever keyboard the user types on gives the same value.
 */
object PhoneNormalizer {

    private const val PERSIAN_ZERO = '۰'
    private const val ARABIC_INDIC_ZERO = '٠'

    /** Turns Persian and Arabic-Indic digits into ASCII digits; every other character stays. */
    fun normalizeDigits(raw: String): String = buildString(raw.length) {
        for (c in raw) {
            append(
                when (c) {
                    in PERSIAN_ZERO..'۹' -> '0' + (c - PERSIAN_ZERO)
                    in ARABIC_INDIC_ZERO..'٩' -> '0' + (c - ARABIC_INDIC_ZERO)
                    else -> c
                },
            )
        }
    }

    /**
     * Reads an Iranian mobile number in any usual form (09123456789, 9123456789, +989123456789,
     * 00989123456789, 989123456789, with spaces or dashes) and returns it as 09123456789, or null
     * when it is not a mobile number.
     */
    fun normalizeIranPhone(raw: String): String? {
        val compact = normalizeDigits(raw).filterNot { it.isWhitespace() || it == '-' || it == '(' || it == ')' }
        val national = when {
            compact.startsWith("+98") -> compact.removePrefix("+98")
            compact.startsWith("0098") -> compact.removePrefix("0098")
            compact.startsWith("98") && compact.length == 12 -> compact.removePrefix("98")
            compact.startsWith("0") && compact.length == 11 -> compact.removePrefix("0")
            else -> compact
        }
        return if (national.length == 10 && national.startsWith("9") && national.all { it in '0'..'9' }) {
            "0$national"
        } else {
            null
        }
    }

    /**
     * True for a dotted-quad IPv4 address that can be seen on the internet: private (10/8,
     * 172.16/12, 192.168/16), shared (100.64/10), loopback, link-local, "this network" (0/8),
     * multicast and the reserved 240/4 block are refused. Leading zeros are refused too.
     */
    fun isValidPublicIpv4(ip: String): Boolean {
        val parts = ip.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || !part.all { it in '0'..'9' }) return false
            if (part.length > 1 && part.startsWith("0")) return false
            part.toInt().takeIf { it <= 255 } ?: return false
        }
        val (a, b) = octets
        return when {
            a == 0 || a == 10 || a == 127 -> false
            a == 100 && b in 64..127 -> false
            a == 169 && b == 254 -> false
            a == 172 && b in 16..31 -> false
            a == 192 && b == 168 -> false
            a >= 224 -> false
            else -> true
        }
    }

    /** Turns ASCII digits into Persian digits; every other character stays. */
    fun toPersianDigits(text: String): String = buildString(text.length) {
        for (c in text) append(if (c in '0'..'9') PERSIAN_ZERO + (c - '0') else c)
    }

    /** Groups an amount by thousands in Persian digits, e.g. 1490000 -> ۱٬۴۹۰٬۰۰۰. */
    fun formatToman(amount: Int): String =
        toPersianDigits(String.format(Locale.US, "%,d", amount).replace(',', '٬'))
}
