/*
 * Date helpers over SimpleDateFormat that make new formatters on each call. Parsing uses English
 * names; formatted output uses the device's default locale.
 */
package com.lorvolia.base.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * The trailing Z is a literal here, so toDate sets the zone to UTC rather than reading it from
     * the text.
     */
    private const val SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * Rewrites a date from one pattern to another, both in the device's time zone; null when the
     * value doesn't match the first pattern.
     */
    fun format(value: String?, fromPattern: String, toPattern: String): String? {
        if (value == null) return null
        return try {
            // Parsing in English keeps month and day names fixed whatever the device's language; a
            // non-matching value lands in the catch and gives null.
            val date = SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(value) ?: return null
            SimpleDateFormat(toPattern, Locale.getDefault()).format(date)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * The instant a date in the server's ISO form (UTC) stands for; null when it doesn't parse.
     */
    fun toDate(value: String): Date? = try {
        SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(value)
    } catch (e: ParseException) {
        null
    }

    /**
     * end less start as "days,hours,minutes,seconds"; every part is negative when end is earlier.
     */
    fun getDifference(start: Date, end: Date): String {
        // Integer division truncates: 90061500 ms gives 90061 s, which yields "1,1,1,1" (one day,
        // hour, minute and second).
        val seconds = (end.time - start.time) / 1000
        return listOf(seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60)
            .joinToString(",")
    }
}
