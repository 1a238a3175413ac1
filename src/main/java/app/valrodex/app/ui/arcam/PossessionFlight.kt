package app.valrodex.app.ui.arcam

import kotlin.math.PI
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.sin

/**
 * The camera path from the living map into a target's AR view. Pure math, no Android types:
 * the controller only applies what this returns.
 */
object PossessionFlight {
    /** Total flight length. */
    const val FLIGHT_MS = 600

    /**
     * The MAX_PITCH cap only takes effect when the starting pitch is above 75.
     */
    const val TARGET_PITCH = 68.0
    const val MAX_PITCH = 75.0
    /** Added to [PEAK_ZOOM] for the arrival zoom. */
    const val TARGET_ZOOM_MARGIN = 0.3
    /**
     * log2(2.3) ≈ 1.20, so PEAK_ZOOM ≈ 19.60 and TARGET_ZOOM ≈ 19.90.
     */
    val PEAK_ZOOM = log2(2.3) + 18.4
    val TARGET_ZOOM = PEAK_ZOOM + TARGET_ZOOM_MARGIN
    /** Bearing offset used when no target bearing is given. */
    const val BEARING_SWEEP = 45.0
    /** Peak bearing offset of the bank in the middle of the flight. */
    const val BOW_DEG = -20.0

    data class Camera(val zoom: Double, val pitch: Double, val bearing: Double)

    /** Camera at flight [progress] (0 = live map, 1 = arrival), dove in from [from]. */
    fun cameraAt(progress: Double, from: Camera, targetBearing: Double = Double.NaN): Camera {
        /**
         * A NaN progress counts as the start, and out-of-range progress is clamped.
         */
        val p = if (progress.isNaN()) 0.0 else progress.coerceIn(0.0, 1.0)
        val eased = smooth(p)
        // Pitch eases in quadratically.
        val arc = p * p
        /**
         * Pitch never drops below the starting pitch; starting at 80, it stays at 75 for the whole
         * flight.
         */
        val fromPitch = from.pitch.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.0
        val pitch = fromPitch + (TARGET_PITCH - fromPitch) * arc
        return Camera(
            // Always lands on TARGET_ZOOM.
            zoom = from.zoom.takeIf { !it.isInfinite() && !it.isNaN() }?.let { base ->
                base + (TARGET_ZOOM - base) * eased
            } ?: TARGET_ZOOM,
            pitch = max(fromPitch, pitch).coerceAtMost(MAX_PITCH),
            bearing = bearingAt(p, from.bearing.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.0, targetBearing),
        )
    }

    /**
     * A banked turn, not a spin: smoothly align the current heading with the target bearing,
     * then add one symmetric bow.
     */
    private fun bearingAt(p: Double, fromDeg: Double, targetDeg: Double): Double {
        // With no usable target bearing, the flight turns 45° from the current heading.
        val resolvedTarget = targetDeg.takeIf { !it.isInfinite() && !it.isNaN() } ?: fromDeg + BEARING_SWEEP
        val align = shortestAngle(fromDeg, resolvedTarget)
        // sin(p·π) is 0 at both ends and 1 at p = 0.5, so the bow peaks at −20° mid-flight and the
        // arrival bearing is exactly the target.
        val bank = BOW_DEG * sin(p * PI)
        // Kotlin % keeps the dividend's sign, so the +360 and second % bring the result into [0,
        // 360).
        return ((fromDeg + align * smooth(p) + bank) % 360.0 + 360.0) % 360.0
    }

    /** Shortest signed difference from [fromDeg] to [toDeg], in (-180, 180]. */
    fun shortestAngle(fromDeg: Double, toDeg: Double): Double =
        ((toDeg - fromDeg) % 360.0).let { if (it > 180.0) it - 360.0 else if (it <= -180.0) it + 360.0 else it }

    /**
     * Flight progress for a raw animation progress: the flight completes at
     * [PossessionTimeline.DIVE_END]. NaN-safe like [cameraAt].
     */
    fun progressFor(animationProgress: Double): Double =
        if (animationProgress.isNaN()) 0.0 else (animationProgress / PossessionTimeline.DIVE_END).coerceIn(0.0, 1.0)

    /**
     * Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private fun smooth(t: Double): Double = t * t * (3.0 - 2.0 * t)
}
