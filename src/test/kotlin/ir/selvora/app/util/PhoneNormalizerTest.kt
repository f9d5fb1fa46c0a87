/*
 * Checks PhoneNormalizer's helpers against tables of accepted and rejected inputs: phone
 * normalization, public IPv4 checks, digit conversion and Toman grouping. Each assertion passes
 * the input as its message, so a failure names the case that broke.
 */
package ir.selvora.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNormalizerTest {

    @Test
    fun normalizeIranPhone_acceptsUsualFormsAndRejectsOthers() {
        // Persian digits, Arabic-Indic digits, a missing leading 0, +98 with spaces and a dash,
        // the 0098 prefix, and a bare 98 prefix all normalize to the same 11-digit form.
        listOf("09123456789", "۰۹۱۲۳۴۵۶۷۸۹", "٠٩١٢٣٤٥٦٧٨٩", "9123456789", "+98 912 345-6789", "00989123456789", "989123456789")
            .forEach { assertEquals(it, "09123456789", PhoneNormalizer.normalizeIranPhone(it)) }
        // The rejected cases are too short, too long, a number starting 021, the same number
        // behind +98, and one containing a letter.
        listOf("", "0912345678", "091234567890", "02112345678", "+9802112345678", "0912345678a")
            .forEach { assertNull(it, PhoneNormalizer.normalizeIranPhone(it)) }
    }

    @Test
    fun isValidPublicIpv4_refusesPrivateReservedAndMalformed() {
        listOf("5.160.10.20", "8.8.8.8", "172.32.0.1", "100.128.0.1", "223.255.255.254")
            .forEach { assertTrue(it, PhoneNormalizer.isValidPublicIpv4(it)) }
        listOf(
            "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.1", "127.0.0.1", "100.64.0.1", "169.254.1.1",
            "0.1.2.3", "224.0.0.1", "255.255.255.255", "1.2.3", "1.2.3.4.5", "1.2.3.256", "01.2.3.4", "1..3.4", "a.b.c.d",
        ).forEach { assertFalse(it, PhoneNormalizer.isValidPublicIpv4(it)) }
    }

    @Test
    fun digits_convertBothWaysAndGroupToman() {
        // The input mixes Persian digits with the Arabic-Indic ٥; both map to Latin digits, and
        // other characters pass through unchanged.
        assertEquals("0123456789 x", PhoneNormalizer.normalizeDigits("۰۱۲۳۴٥٦٧٨٩ x"))
        assertEquals("IP ۱۲", PhoneNormalizer.toPersianDigits("IP 12"))
        // Output uses Persian digits with ٬ between each group of three; 999 has no separator.
        assertEquals("۱٬۴۹۰٬۰۰۰", PhoneNormalizer.formatToman(1490000))
        assertEquals("۹۹۹", PhoneNormalizer.formatToman(999))
    }
}
