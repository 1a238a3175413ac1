package app.valrodex.core.integrity

import android.location.Location
import android.os.Build

/**
 * Turns a platform [Location] into a [FixSample].
 */
object IntegritySignals {
    /**
     * Covers isFromMockProvider, which is deprecated on newer API levels but is still the only
     * mock flag below 31.
     */
    @Suppress("DEPRECATION")
    fun fromLocation(location: Location): FixSample = FixSample(
        lat = location.latitude,
        lng = location.longitude,
        timeMs = location.time,
        // Nanos→ms falls back to wall time when the nanos are missing.
        elapsedRealtimeMs = (location.elapsedRealtimeNanos / 1_000_000L)
            .takeIf { it > 0L } ?: location.time,
        accuracyM = if (location.hasAccuracy()) location.accuracy else null,
        // isMock exists from API 31 only.
        isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else false,
        isFromMockProvider = location.isFromMockProvider,
        speedMps = if (location.hasSpeed()) location.speed else null,
        provider = location.provider,
    )
}
