package org.zenvirel.wallet

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Formatting helpers with no Android dependency. */
object Format {
    private const val UNIT = 100_000_000L
    private const val THIN = '\u202F' // narrow no-break space

    /** Satoshi → "1 234.56789012" with grouped integer part. */
    fun coins(sat: Long): String {
        require(sat >= 0) { "an amount is not negative" }
        val integer = (sat / UNIT).toString()
        val grouped = buildString {
            for (i in integer.indices) {
                // A separator goes before each digit that starts a group of three counted from the
                // right: 1234567 becomes "1 234 567".
                if (i > 0 && (integer.length - i) % 3 == 0) append(THIN)
                append(integer[i])
            }
        }
        // The remainder is zero-padded to eight places: 150_000_000 sat gives "1.50000000".
        return "$grouped.${(sat % UNIT).toString().padStart(8, '0')}"
    }

    /** First 12 and last 8 characters of an address longer than 24. */
    fun shortAddress(address: String): String =
        if (address.length <= 24) address else address.take(12) + '…' + address.takeLast(8)

    /** The bytes as lowercase hex. */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /** Parse a coin amount ("1.5", "0.00000001") into satoshis; null if not a positive number. */
    fun parseCoins(text: String): Long? {
        // Dropping space characters also removes the narrow no-break space that coins() inserts,
        // so its output parses back. A comma counts as the decimal point.
        val clean = text.filterNot { it.isWhitespace() || Character.isSpaceChar(it) }.replace(',', '.')
        val (whole, fraction) = clean.split('.').let { parts ->
            if (parts.size > 2 || parts[0].isEmpty() || parts[0].length > 11) return null
            if (!parts[0].all { it in '0'..'9' }) return null
            parts[0] to parts.getOrElse(1) { "" }
        }
        if (fraction.length > 8 || !fraction.all { it in '0'..'9' }) return null
        return try {
            // For example "1.5" gives 1 × 100_000_000 + 50_000_000 = 150_000_000. Eleven digits
            // can still overflow a Long, and the exact arithmetic turns that into null.
            val sat = Math.addExact(
                Math.multiplyExact(whole.toLong(), UNIT),
                fraction.padEnd(8, '0').toLong(),
            )
            // Zero is rejected along with overflow.
            if (sat > 0) sat else null
        } catch (e: ArithmeticException) {
            null
        }
    }

    /** The amount with a sign: "-" below zero, "+" otherwise. */
    fun signed(sat: Long): String = (if (sat < 0) "-" else "+") + coins(kotlin.math.abs(sat))

    /**
     * Locale.ROOT keeps the decimal point a '.' whatever the device locale.
     */
    fun decimal(value: Double, digits: Int): String =
        "%.${digits}f".format(java.util.Locale.ROOT, value)

    /** Format a hash rate to a sensible magnitude (H/s … GH/s). */
    fun hashrate(hashesPerSecond: Double): String = when {
        // For example 2_500_000 H/s gives "2.50 MH/s".
        hashesPerSecond >= 1e9 -> decimal(hashesPerSecond / 1e9, 2) + " GH/s"
        hashesPerSecond >= 1e6 -> decimal(hashesPerSecond / 1e6, 2) + " MH/s"
        hashesPerSecond >= 1e3 -> decimal(hashesPerSecond / 1e3, 1) + " kH/s"
        else -> decimal(hashesPerSecond, 0) + " H/s"
    }

    /**
     * The formatters carry no zone, and the system zone is read on each call.
     */
    private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d. M. yyyy HH:mm")

    /** A wall-clock time of day, in the local zone. */
    fun clock(millis: Long): String =
        clockFormat.withZone(ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(millis))

    /** A local date-time from epoch seconds. */
    fun dateTime(seconds: Long): String =
        dateFormat.withZone(ZoneId.systemDefault()).format(java.time.Instant.ofEpochSecond(seconds))

    /** A coin amount in fiat at `price`, or null when either is missing or invalid. */
    fun value(sat: Long, price: String, currency: String): String? = try {
        val p = price.trim().replace(',', '.')
        // The price is at most 12 integer and 8 fraction digits, with no sign or exponent.
        if (sat < 0 || !Regex("[0-9]{1,12}(\\.[0-9]{1,8})?").matches(p)) null
        else {
            // BigDecimal avoids binary rounding: 150_000_000 sat at "2.5" is 1.5 × 2.5 = "3.75".
            val rate = java.math.BigDecimal(p)
            // A zero price yields null, not "0.00".
            if (rate.signum() <= 0) null
            else java.math.BigDecimal.valueOf(sat).movePointLeft(8).multiply(rate)
                .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() +
                if (currency.isBlank()) "" else " $currency"
        }
    } catch (e: Exception) { null }
}
