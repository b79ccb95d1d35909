/*
 * Represents one GPS position with optional accuracy, speed, heading and battery. It converts
 * between a seven-field comma-separated line, a JSON object and a batch JSON wrapper. toLine and
 * fromLine round-trip, and fromLine drops any line whose fix fails isValid.
 */
package ch.daltetor.tracker

import java.util.Locale
import kotlin.math.absoluteValue

data class Fix(
    val ts: Long,               // epoch ms
    val lat: Double,
    val lon: Double,
    val accuracy: Double? = null,
    val speed: Double? = null,
    val heading: Double? = null,
    val battery: Double? = null
) {
    /** Plausibility guard for a fix. */
    val isValid: Boolean
        get() = lat.isFinite() && lon.isFinite() &&
            lat.absoluteValue <= 90 && lon.absoluteValue <= 180 &&
            !(lat.absoluteValue < 1e-6 && lon.absoluteValue < 1e-6) && // the 0/0 position
            ts >= MIN_TS

    /**
     * Missing or non-finite optional values become empty fields, so the line always has seven
     * fields, e.g. "1700000000000,47.1234567,8.1234567,5.0,,,".
     */
    fun toLine(): String = listOf(
        ts.toString(), fmt(lat, 7), fmt(lon, 7), opt(accuracy, 1),
        opt(speed, 2), opt(heading, 1), opt(battery, 3)
    ).joinToString(",")

    /** One position object of the batch JSON. */
    fun toJson(): String {
        val sb = StringBuilder("{\"lat\":").append(fmt(lat, 7))
            .append(",\"lon\":").append(fmt(lon, 7))
            .append(",\"ts\":").append(ts)
        // Null optional values are left out of the object entirely rather than written as null.
        accuracy?.let { sb.append(",\"accuracy\":").append(fmt(it, 1)) }
        speed?.let { sb.append(",\"speed\":").append(fmt(it, 2)) }
        heading?.let { sb.append(",\"heading\":").append(fmt(it, 1)) }
        battery?.let { sb.append(",\"battery\":").append(fmt(it, 3)) }
        return sb.append('}').toString()
    }

    companion object {
        // 2020-01-01 UTC; older timestamps are rejected.
        const val MIN_TS = 1_577_836_800_000L

        /** Fixed-point, invariant-locale: a German JVM must not emit "47,1234567". */
        private fun fmt(v: Double, digits: Int) = String.format(Locale.ROOT, "%.${digits}f", v)
        private fun opt(v: Double?, digits: Int) = if (v == null || !v.isFinite()) "" else fmt(v, digits)

        /** Parses a line written by [toLine]; null if malformed or invalid. */
        fun fromLine(line: String): Fix? {
            val p = line.trim().split(',')
            if (p.size != 7) return null
            val fix = Fix(
                ts = p[0].toLongOrNull() ?: return null,
                lat = p[1].toDoubleOrNull() ?: return null,
                lon = p[2].toDoubleOrNull() ?: return null,
                accuracy = p[3].toDoubleOrNull(),
                speed = p[4].toDoubleOrNull(),
                heading = p[5].toDoubleOrNull(),
                battery = p[6].toDoubleOrNull()
            )
            // A well-formed line is still rejected if its fix is implausible, for example when ts
            // is before MIN_TS or the position is 0/0.
            return fix.takeIf { it.isValid }
        }

        /**
         * Wraps the objects as {"positions":[...]}; an empty list gives {"positions":[]}.
         */
        fun batchJson(fixes: List<Fix>): String =
            fixes.joinToString(separator = ",", prefix = "{\"positions\":[", postfix = "]}") { it.toJson() }
    }
}
