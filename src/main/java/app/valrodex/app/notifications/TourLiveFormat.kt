package app.valrodex.app.notifications

import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt

/** Pure formatters shared by the plan and the Android shell. */
internal object TourLiveFormat {

    fun distance(meters: Double, locale: Locale): String {
        // Negative distances are clamped to 0 m.
        val safe = meters.coerceAtLeast(0.0)
        // Round to the nearest 10 m.
        val m = (safe / 10).roundToInt() * 10
        // The rounded value picks the branch. For example, 1234 m shows as "1230 m", and 995 m
        // rounds to 1000 and shows as "1.0 km".
        return if (m < 1_000) {
            "$m m"
        } else {
            // %f formats with locale-specific separators - keep that contained here.
            String.format(locale, "%.1f km", safe / 1_000)
        }
    }

    /** Epoch millis of an ISO-8601 instant, or null when absent or malformed. */
    fun startedAtMs(isoTimestamp: String?): Long? {
        val raw = isoTimestamp?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Malformed input yields null rather than throwing.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
    }

    fun nextStopLine(name: String?, distanceMeters: Double?, locale: Locale): String? {
        val stopName = name?.trim().orEmpty()
        // No name and no distance gives null. A single part is shown alone. Both give something
        // like "1.2 km · Name".
        if (stopName.isEmpty() && distanceMeters == null) return null
        if (distanceMeters == null) return stopName
        if (stopName.isEmpty()) return distance(distanceMeters, locale)
        return "${distance(distanceMeters, locale)} · $stopName"
    }
}
