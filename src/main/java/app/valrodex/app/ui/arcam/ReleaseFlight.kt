package app.valrodex.app.ui.arcam

import kotlin.math.PI
import kotlin.math.sin

/**
 * Camera flight for the release: one eased move from the current camera back to a
 * neutral framing, turning the bearing with a slight sideways bow on the way.
 */
object ReleaseFlight {

    /** One continuous flight back to neutral, 600 ms. */
    const val DURATION_MS = 600

    /** Peak extra bearing (degrees) added mid-flight. */
    const val BOW_DEG = 20.0

    /** Bearing turn (degrees) used when no target bearing is given. */
    const val BEARING_SWEEP = 45.0

    /** The neutral framing the release lands on. */
    data class Target(val zoom: Double, val pitch: Double)

    /**
     * Zoom eases with smoothstep and pitch with t², while bearing also adds a sideways bow. The
     * three therefore arrive together but follow different curves.
     */
    fun cameraAt(
        progress: Double,
        from: PossessionFlight.Camera,
        target: Target,
        targetBearing: Double = Double.NaN,
    ): PossessionFlight.Camera {
        /**
         * Out-of-range progress is clamped, so callers can pass raw elapsed ratios.
         */
        val t = if (progress.isNaN()) 0.0 else progress.coerceIn(0.0, 1.0)   // NaN → rest pose
        val s = smooth(t)
        /**
         * Pitch moves slowly at first and fastest at the end. At t = 0.5 it has covered 25 % of
         * its change while zoom has covered 50 %.
         */
        val sx = t * t
        val zoomTo = if (target.zoom.isFinite()) target.zoom else from.zoom
        val pitchTo = if (target.pitch.isFinite()) target.pitch else from.pitch
        /**
         * A non-finite end takes the start, and a non-finite start takes the end, so that
         * component holds still.
         */
        val zFrom = if (from.zoom.isFinite()) from.zoom else zoomTo
        val pFrom = if (from.pitch.isFinite()) from.pitch else pitchTo
        return PossessionFlight.Camera(
            zoom = zFrom + (zoomTo - zFrom) * s,
            pitch = (pFrom + (pitchTo - pFrom) * sx).coerceIn(0.0, 75.0),
            bearing = bearingAt(t, from.bearing, targetBearing),
        )
    }

    private fun bearingAt(p: Double, fromBearing: Double, targetBearingIn: Double): Double {
        val base = if (fromBearing.isFinite()) fromBearing else 0.0
        // Without a target, the camera turns 45° toward lower bearings.
        val targetBearing = if (targetBearingIn.isFinite()) targetBearingIn else base - BEARING_SWEEP
        val delta = PossessionFlight.shortestAngle(base, targetBearing)
        // The bow is zero at both ends and peaks at 20° when p = 0.5. Kotlin % keeps the sign, so
        // the +360 then %360 maps -30 to 330.
        return ((base + delta * smooth(p) + sin(p * PI) * BOW_DEG) % 360.0 + 360.0) % 360.0
    }

    /**
     * For example, 300 ms gives 0.5; negative times give 0.
     */
    fun progressAt(elapsedMs: Long): Float =
        (elapsedMs.toFloat() / DURATION_MS).coerceIn(0f, 1f)

    /** Smoothstep easing. */
    private fun smooth(t: Double): Double = t * t * (3.0 - 2.0 * t)
}
