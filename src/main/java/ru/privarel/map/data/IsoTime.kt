/*
 * Converts between epoch milliseconds and ISO-8601 timestamp strings. format always writes UTC
 * with exactly three fraction digits, so format(0) gives "1970-01-01T00:00:00.000Z". parse first
 * trims or pads any fraction to three digits, then tries each input pattern in order, strict, and
 * keeps the first result; failing all, it throws IllegalArgumentException.
 */
package ru.privarel.map.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object IsoTime {
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own UTC
     * instance.
     */
    private val outputFormat = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private val inputPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    )

    fun format(epochMs: Long): String = checkNotNull(outputFormat.get()).format(Date(epochMs))

    /**
     * A timestamp without a fraction is left alone by the regex and is matched by the last
     * pattern.
     */
    fun parse(value: String): Long {
        // Cuts or pads the fraction to milliseconds so the SSS pattern can parse it, e.g.
        // ".1234567+03:00" becomes ".123+03:00" and ".5Z" becomes ".500Z".
        val normalized = value.replace(Regex("""\.(\d{1,3})\d*([Zz]|[+-]\d{2}:?\d{2})$""")) {
            ".${it.groupValues[1].padEnd(3, '0')}${it.groupValues[2]}"
        }
        return inputPatterns.firstNotNullOfOrNull { pattern ->
            runCatching {
                // Strict parsing rejects out-of-range fields such as month 13; any parse exception
                // becomes null here, so the next pattern is tried.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(normalized)
            }.getOrNull()
        }?.time ?: throw IllegalArgumentException("Unsupported server timestamp: $value")
    }
}
