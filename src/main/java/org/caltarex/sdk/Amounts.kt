/*
 * Turns numbers, strings, BigInteger or BigDecimal into a canonical decimal string through
 * normalize, which every other method calls first. Comparison and arithmetic round that string to
 * scaled Long units (value times 10^8) and back, while formatting and parsing work on the string
 * itself.
 */
package org.caltarex.sdk

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Exact, string-based decimal helpers in JNZ's 8-decimal fixed point:
 * validate, normalize, and do scaled-integer arithmetic.
 */
object Amounts {

    private val SCALE = BigInteger.TEN.pow(Caltarex.DECIMALS) // 10^8
    private val DECIMAL_RE = Regex("^-?\\d+(\\.\\d+)?$")

    /** Normalize to a canonical decimal string, or throw.
     *  Accepts number | String | BigInteger | BigDecimal. */
    @JvmStatic
    fun normalize(amount: Any): String {
        // Doubles and Floats go through their own toString, so 0.1 becomes "0.1" rather than its
        // binary expansion.
        val s = when (amount) {
            is BigDecimal -> amount.toPlainString()
            is BigInteger, is Int, is Long -> amount.toString()
            is Double, is Float -> BigDecimal(amount.toString()).toPlainString()
            else -> amount.toString().trim()
        }
        // The pattern rejects exponents, a leading '+', blanks and ".5", but accepts "-0".
        require(DECIMAL_RE.matches(s)) { "Not a decimal amount: $amount" }
        return s
    }

    /** True when `amount` is a decimal with AT MOST 8 decimal places. */
    @JvmStatic
    fun isValid(amount: Any): Boolean = try {
        // Checks scale, not value, so "1.000000000" with nine decimals is invalid.
        BigDecimal(normalize(amount)).scale() <= Caltarex.DECIMALS
    } catch (e: IllegalArgumentException) { false }

    /** A decimal amount → scaled JNZ units (rounds beyond 8 decimals). */
    @JvmStatic
    fun toScaledLong(amount: Any): Long =
        BigDecimal(normalize(amount)).setScale(Caltarex.DECIMALS, RoundingMode.HALF_UP)
            .unscaledValue().longValueExact()

    /** Scaled JNZ units → decimal string. */
    @JvmStatic
    fun fromScaledLong(scaled: Long): String =
        BigDecimal.valueOf(scaled, Caltarex.DECIMALS).toPlainString()

    @JvmStatic
    fun toBigDecimal(amount: Any): BigDecimal = BigDecimal(normalize(amount))

    @JvmStatic
    @JvmOverloads
    fun formatJnz(
        amount: Any,
        decimals: Int = Caltarex.DECIMALS,
        trim: Boolean = true,
        ticker: Boolean = true,
        group: Boolean = false
    ): String {
        var s = normalize(amount)
        val neg = s.startsWith("-"); if (neg) s = s.substring(1)
        val dot = s.indexOf('.')
        var ip = if (dot < 0) s else s.substring(0, dot)
        var fp = if (dot < 0) "" else s.substring(dot + 1)
        // Extra digits are cut off, not rounded: "1.999999999" becomes "1.99999999".
        if (fp.length > decimals) fp = fp.substring(0, decimals)
        fp = if (trim) fp.trimEnd('0') else fp.padEnd(decimals, '0')
        // Groups from the right by reversing, so "1234567" becomes "1,234,567".
        if (group) ip = ip.reversed().chunked(3).joinToString(",").reversed()
        // A minus sign is kept only if a nonzero digit survives: "-0.000000001" truncates to "0".
        val out = (if (neg && (ip + fp).any { it in '1'..'9' }) "-" else "") + ip + if (fp.isEmpty()) "" else ".$fp"
        return if (ticker) "$out ${Caltarex.TICKER}" else out
    }

    @JvmStatic
    fun parseJnz(input: String): String {
        // Drops a trailing ticker in any case and all commas, so "1,000.5 jnz" parses as "1000.5".
        val clean = input.replace(Regex("\\s*JNZ\\s*$", RegexOption.IGNORE_CASE), "")
            .replace(",", "").trim()
        return normalize(clean)
    }

    /**
     * Both sides are rounded to 8 places before comparing.
     */
    @JvmStatic
    fun compare(a: Any, b: Any): Int =
        toScaledLong(a).compareTo(toScaledLong(b)).coerceIn(-1, 1)

    /**
     * The result always has 8 decimals: add("1", "0.5") gives "1.50000000".
     */
    @JvmStatic
    fun add(a: Any, b: Any): String =
        fromScaledLong(toScaledLong(a) + toScaledLong(b))

    @JvmStatic
    fun sub(a: Any, b: Any): String =
        fromScaledLong(toScaledLong(a) - toScaledLong(b))
}
