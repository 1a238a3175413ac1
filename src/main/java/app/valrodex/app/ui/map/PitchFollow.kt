@file:JvmName("PitchFollowKt")

package app.valrodex.app.ui.map

import kotlin.math.abs
import kotlin.math.exp
import kotlin.ranges.coerceIn

// Pitch kamery w trybie nawigacji: cel zależny od zooma, łagodzenie wykładnicze
// i reguła aktywności.
/**
 * Pitch docelowy dla zooma: ≤ [PITCH_FLAT_ZOOM] → 0°, [PITCH_NAV_ZOOM] i więcej →
 * [PITCH_NAV_DEG], między — liniowo w górę. NaN → [PITCH_NAV_DEG].
 */
internal fun navPitchForZoom(zoom: Double): Double {
    // NaN is tested first because every comparison with NaN is false, so it would reach the
    // interpolation and yield NaN.
    if (zoom.isNaN() || zoom >= PITCH_NAV_ZOOM) return PITCH_NAV_DEG
    if (zoom <= PITCH_FLAT_ZOOM) return 0.0
    // Example: zoom 15.25 gives 1.75 * 52 / 3.5 = 26°.
    return (zoom - PITCH_FLAT_ZOOM) * PITCH_NAV_DEG / (PITCH_NAV_ZOOM - PITCH_FLAT_ZOOM)
}

/**
 * Pitch do zastosowania w tej klatce — zbieżność wykładnicza (niezależna od fps) ku celowi.
 * Nieskończone lub NaN wejście → cel. [dtSeconds] jest przycinany do
 * [0, [PITCH_EASE_MAX_DT_SECONDS]]; dt ≤ 0 → pitch bez zmian.
 */
internal fun easePitchToward(
    current: Double,
    target: Double,
    dtSeconds: Double,
    ratePerSec: Double = PITCH_EASE_RATE_PER_SEC,
): Double {
    if (current.isInfinite() || current.isNaN() || target.isInfinite() || target.isNaN()) {
        return target
    }
    // The cap limits a long frame gap to closing at most about 59% of the remaining difference (1
    // - e^-0.9).
    val dt = dtSeconds.coerceIn(0.0, PITCH_EASE_MAX_DT_SECONDS)
    if (dt <= 0.0) return current
    // Example: at 60 fps, dt ≈ 0.0167 s, so each frame closes about 14% of the difference.
    return current + (target - current) * (1.0 - exp(-ratePerSec * dt))
}

/**
 * Czy pitch-follow ma prawo prowadzić kamerę do [targetPitch]: żadna komenda kamery
 * nie biegnie ([commandIdle]), brak gestu tilt ([tilting]), a cel różni się od
 * aktualnego pitchu o więcej niż [PITCH_EASE_EPSILON]. NaN w pitchu → false.
 */
internal fun shouldAutoPitch(
    commandIdle: Boolean,
    tilting: Boolean,
    currentPitch: Double,
    targetPitch: Double,
): Boolean {
    // NaN in either pitch makes diff NaN and the comparison false.
    val diff = abs(targetPitch - currentPitch)
    return commandIdle && !tilting && diff > PITCH_EASE_EPSILON
}

/**
 * Wariant z pełnym stanem gestów: jak wyżej, a dodatkowo bez trwającej animacji kamery
 * i bez przesuwania, chyba że razem ze skalowaniem.
 */
internal fun shouldAutoPitch(
    commandIdle: Boolean,
    tilting: Boolean,
    panning: Boolean,
    scaling: Boolean,
    animationInProgress: Boolean,
    currentPitch: Double,
    targetPitch: Double,
): Boolean {
    // Panning alone blocks auto-pitch; panning during a pinch scale does not.
    return shouldAutoPitch(
        commandIdle = commandIdle,
        tilting = tilting,
        currentPitch = currentPitch,
        targetPitch = targetPitch,
    ) && !animationInProgress && (!panning || scaling)
}

/** Pitch trybu nawigacji, stopnie. */
internal const val PITCH_NAV_DEG = 52.0

/** Zoom, od którego pitch = [PITCH_NAV_DEG]. */
internal const val PITCH_NAV_ZOOM = 17.0

/** Zoom, do którego pitch = 0°. */
internal const val PITCH_FLAT_ZOOM = 13.5

/** Tolerancja dopasowania pitcha, stopnie. */
internal const val PITCH_EASE_EPSILON = 0.35

/** Tempo zbieżności wykładniczej łagodzenia pitcha, 1/s. */
internal const val PITCH_EASE_RATE_PER_SEC = 9.0

/** Górna granica kroku dt łagodzenia, s. */
internal const val PITCH_EASE_MAX_DT_SECONDS = 0.1
