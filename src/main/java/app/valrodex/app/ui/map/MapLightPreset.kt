package app.valrodex.app.ui.map

import app.valrodex.app.ui.settings.AppPrefs
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Wallclock time → map light preset ("dawn"/"day"/"dusk"/"night") for a map
 * centred at [latDeg]/[lonDeg], computed locally from the sun's elevation.
 */
// Solar elevation (degrees) at [latDeg]/[lonDeg]/[epochMs], from low-precision
// solar equations.
fun sunElevationDeg(latDeg: Double, lonDeg: Double, epochMs: Long): Double {
    // Days since J2000.0. The Unix epoch is Julian date 2440587.5 and J2000.0 is 2451545.0, so
    // epochMs = 0 gives -10957.5.
    val dayNumber = epochMs / 86_400_000.0 + 2_440_587.5 - 2_451_545.0
    val meanAnomaly = ((357.528 + 0.9856003 * dayNumber) % 360.0) * DEG
    val eclipticLongitude =
        ((280.460 + 0.9856474 * dayNumber) % 360.0 + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly)) * DEG
    val obliquity = (23.439 - 0.0000004 * dayNumber) * DEG
    val declination = asin(sin(obliquity) * sin(eclipticLongitude))
    // Right ascension only feeds the hour-angle term, which is only used as an
    // argument to `cos` below, so no further normalization is needed.
    val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
    // Greenwich sidereal time in hours, wrapped to one day, then multiplied by 15 to turn hours
    // into degrees.
    val siderealTime = ((18.697374558 + 24.06570982441908 * dayNumber) % 24.0) * 15.0
    val hourAngle = ((siderealTime + lonDeg + 360.0) % 360.0) * DEG - rightAscension
    val latRad = latDeg * DEG
    val sinElevation = sin(latRad) * sin(declination) + cos(latRad) * cos(declination) * cos(hourAngle)
    // Rounding can push the product just past ±1, where asin would return NaN. Clamping keeps the
    // result within -90..90 degrees.
    val elevation = asin(sinElevation.coerceIn(-1.0, 1.0)) / DEG
    return elevation
}

// Elevations at/above [DAY_ELEVATION_DEG] read as "day", at/below
// [NIGHT_ELEVATION_DEG] as "night". Between the two we're in dawn/dusk, and
// whether the sun is rising (dawn) or falling (dusk) decides which word gets
// used — sampling the elevation a little further ahead answers that.
private const val DAY_ELEVATION_DEG = 8.0
private const val NIGHT_ELEVATION_DEG = -6.0

// Default cap on how far ahead [msUntilLightPresetChange] searches.
const val LIGHT_MAX_LOOKAHEAD_MS = 6 * 60 * 60_000L // 6 hours

fun mapLightPreset(latDeg: Double, lonDeg: Double, epochMs: Long): String {
    val elevation = sunElevationDeg(latDeg, lonDeg, epochMs)
    return when {
        elevation >= DAY_ELEVATION_DEG -> "day"
        elevation <= NIGHT_ELEVATION_DEG -> "night"
        else -> {
            // The sun is sampled ten minutes ahead to tell rising from falling. An equal or lower
            // later elevation counts as dusk.
            val later = sunElevationDeg(latDeg, lonDeg, epochMs + 10 * 60_000L)
            if (later > elevation) "dawn" else "dusk"
        }
    }
}

/**
 * Resolves which basemap preset [AppPrefs.mapTheme] and [AppPrefs.mapTimeOfDay]
 * combine to right now: a manual theme ("day"/"night") wins outright;
 * otherwise a time of day of "auto" follows the sun via [mapLightPreset], and
 * any other time of day is used as is.
 */
fun effectiveMapLightPreset(latDeg: Double, lonDeg: Double, epochMs: Long): String {
    return when (AppPrefs.mapTheme) {
        "day" -> "day"
        "night" -> "night"
        else -> {
            val mapTimeOfDay = AppPrefs.mapTimeOfDay
            if (mapTimeOfDay == "auto") mapLightPreset(latDeg, lonDeg, epochMs) else mapTimeOfDay
        }
    }
}

/**
 * Milliseconds from [epochMs] until [mapLightPreset] will differ from its
 * value at [epochMs] for the same coordinates.
 *
 * @param maxLookaheadMs cap how far ahead this will search (at least one
 *   minute); returned when no change is found within it. Defaults to
 *   [LIGHT_MAX_LOOKAHEAD_MS].
 */
fun msUntilLightPresetChange(
    latDeg: Double,
    lonDeg: Double,
    epochMs: Long,
    maxLookaheadMs: Long = LIGHT_MAX_LOOKAHEAD_MS,
): Long {
    // The horizon is at least one minute, so the first coarse step always fits inside it.
    val horizonMs = maxLookaheadMs.coerceAtLeast(60_000L)
    val initial = mapLightPreset(latDeg, lonDeg, epochMs)
    var lastSameOffsetMs = 0L
    var offsetMs = LIGHT_SEARCH_STEP_MS.coerceAtMost(horizonMs)
    // Step forward a minute at a time until the preset changes or the horizon is reached.
    while (offsetMs < horizonMs && mapLightPreset(latDeg, lonDeg, epochMs + offsetMs) == initial) {
        lastSameOffsetMs = offsetMs
        offsetMs = (offsetMs + LIGHT_SEARCH_STEP_MS).coerceAtMost(horizonMs)
    }
    // The loop also stops on reaching the horizon. If the preset still matches there, no change
    // was found and the horizon is returned.
    if (mapLightPreset(latDeg, lonDeg, epochMs + offsetMs) == initial) return horizonMs
    var earliestChangedOffsetMs = offsetMs
    // Binary search between the last unchanged and first changed offsets.
    while (earliestChangedOffsetMs - lastSameOffsetMs > 1L) {
        val middleOffsetMs = lastSameOffsetMs + (earliestChangedOffsetMs - lastSameOffsetMs) / 2
        if (mapLightPreset(latDeg, lonDeg, epochMs + middleOffsetMs) == initial) {
            lastSameOffsetMs = middleOffsetMs
        } else {
            earliestChangedOffsetMs = middleOffsetMs
        }
    }
    return earliestChangedOffsetMs
}

// Step of the coarse forward search in [msUntilLightPresetChange].
private const val LIGHT_SEARCH_STEP_MS = 60_000L
private const val DEG = PI / 180.0
