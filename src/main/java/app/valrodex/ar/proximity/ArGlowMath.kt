package app.valrodex.ar.proximity

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Pure field-shape logic for the AR target-location overlay, kept separate from
 * drawing.
 *
 * Direction uses clock-face semantics ("up is the direction you face"):
 * 0° = up = ahead, positive = clockwise.
 */
object ArGlowMath {

    /** Assumed drop of the target below the camera when the target has no altitude. */
    const val UNKNOWN_TARGET_DROP_M: Double = 1.6

    /** Haze radius as a fraction of the shorter screen side. */
    const val HAZE_RADIUS_FRACTION: Float = 0.62f

    const val HAZE_MID_FRACTION: Float = 0.42f

    /** Core radius as a fraction of the shorter screen side. */
    const val CORE_RADIUS_FRACTION: Float = 0.3f

    /** How far the core's center is pushed out past the haze center along the
     *  edge direction, as a fraction of the core radius. */
    const val CORE_OUTSIDE_FRACTION: Float = 0.25f

    /** Peak alpha of the haze region. */
    const val HAZE_PEAK_ALPHA: Float = 0.6f

    /** Peak alpha of the core region. */
    const val CORE_PEAK_ALPHA: Float = 0.55f

    /** Fixed peak of the brief pulse after each beep, independent of how far out
     *  the target is. */
    const val PULSE_PEAK: Float = 0.7f

    const val PULSE_RISE_MS: Long = 90L
    const val PULSE_FALL_MS: Long = 700L
    /**
     * 790 ms in total: 90 ms rise plus 700 ms fall.
     */
    const val PULSE_TOTAL_MS: Long = PULSE_RISE_MS + PULSE_FALL_MS

    /** Frame interval of the glow. */
    const val TICK_MS: Long = 40L

    /** Time constant of the steady glow's exponential tracking of a fresh reading. */
    const val STEADY_TAU_MS: Double = 450.0

    /** A fresh angle moves the tracked one only at or beyond this difference. */
    const val STEADY_DEADBAND_DEG: Double = 0.8

    /** Full turn, clock-face names clockwise from the top. */
    private val EDGE_NAMES = listOf(
        "góra",
        "prawy górny róg",
        "prawa",
        "prawy dolny róg",
        "dół",
        "lewy dolny róg",
        "lewa",
        "lewy górny róg",
    )

    /**
     * All values in pixels.
     */
    data class Geometry(
        val hazeCenterX: Float,
        val hazeCenterY: Float,
        val hazeRadius: Float,
        val coreCenterX: Float,
        val coreCenterY: Float,
        val coreRadius: Float,
    )

    /**
     * Positions for the 2D compass glow: the haze centered on the edge point for
     * [relativeAngleDeg] and [elevationDeg], the core pushed slightly further out
     * along the same direction.
     */
    fun geometry(
        relativeAngleDeg: Double?,
        widthPx: Float,
        heightPx: Float,
        elevationDeg: Double? = null,
    ): Geometry {
        val (edgeX, edgeY) = ArProximityMath.edgePoint(relativeAngleDeg, elevationDeg)
        // Radii follow the shorter side. On 1080×2400 the core radius is 324, the haze radius
        // 669.6 and the core push 81.
        val minSide = minOf(widthPx, heightPx)
        val coreRadius = minSide * CORE_RADIUS_FRACTION
        // Guards the division below when the edge point is at the center. The numerators are then
        // zero, so the core sits on the haze.
        val edgeMagnitude = kotlin.math.hypot(edgeX, edgeY).coerceAtLeast(1e-6f)
        val centerX = widthPx / 2f
        val centerY = heightPx / 2f
        // Haze: center offset by the full edge direction.
        val hazeCenterX = centerX + edgeX * centerX
        val hazeCenterY = centerY + edgeY * centerY
        // Core: pushed a fraction of its radius further out along the edge direction.
        val coreCenterX = hazeCenterX + (edgeX / edgeMagnitude) * coreRadius * CORE_OUTSIDE_FRACTION
        val coreCenterY = hazeCenterY + (edgeY / edgeMagnitude) * coreRadius * CORE_OUTSIDE_FRACTION
        return Geometry(
            hazeCenterX = hazeCenterX,
            hazeCenterY = hazeCenterY,
            hazeRadius = minSide * HAZE_RADIUS_FRACTION,
            coreCenterX = coreCenterX,
            coreCenterY = coreCenterY,
            coreRadius = coreRadius,
        )
    }

    /** Depth of the haze region: its radius. */
    fun hazeDepthPx(geometry: Geometry): Float = geometry.hazeRadius

    /** Depth of the core region: three quarters of its radius. */
    fun coreDepthPx(geometry: Geometry): Float = geometry.coreRadius * 0.75f

    /**
     * Elevation of the target as seen from the camera, in degrees, clamped to
     * ±60; positive = target above the camera.
     *
     * Without a usable target altitude the target is assumed
     * [UNKNOWN_TARGET_DROP_M] below the camera. Null when the camera altitude or
     * the horizontal distance is missing or invalid.
     */
    fun elevationDeg(
        targetAltitudeM: Double?,
        cameraAltitudeM: Double?,
        horizontalDistanceM: Double?,
    ): Double? {
        val cameraAlt = cameraAltitudeM?.takeIf { it.isFinite() } ?: return null
        // Zero or negative distance returns null rather than an atan2 of ±90° or 0°.
        val distance = horizontalDistanceM?.takeIf { it.isFinite() && it > 0 } ?: return null
        // With no target altitude at 10 m distance: atan2(-1.6, 10) ≈ -9.1°.
        val targetAlt = targetAltitudeM?.takeIf { it.isFinite() } ?: (cameraAlt - UNKNOWN_TARGET_DROP_M)
        val deg = Math.toDegrees(atan2(targetAlt - cameraAlt, distance))
        return if (deg.isFinite()) deg.coerceIn(-60.0, 60.0) else null
    }

    /**
     * A short Polish description of the point aimed at, for debug readouts:
     * clock-face name plus the edge-point coordinates rounded to two decimals.
     */
    fun pointLabel(relativeAngleDeg: Double?, elevationDeg: Double? = null): String {
        val (x, y) = ArProximityMath.edgePoint(relativeAngleDeg, elevationDeg)
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
        return "%s (x %.2f, y %.2f)".format(Locale.ROOT, edgeName(relativeAngleDeg), round2(x), round2(y))
    }

    /**
     * E.g. 0.456 → 45.6 → 46 → 0.46.
     */
    private fun round2(value: Float): Float = Math.round(value * 100f) / 100f

    /**
     * Overlay alpha while a beep is active — smoothstep attack + decay — at a
     * fixed peak regardless of range.
     *
     * @param sinceBeepMs milliseconds since the beep, or negative when inactive.
     */
    fun pulseAt(sinceBeepMs: Long): Float {
        // Negative means no beep. Past 790 ms the pulse is over.
        if (sinceBeepMs < 0 || sinceBeepMs >= PULSE_TOTAL_MS) return 0f
        // Both branches reach 1 at 90 ms, so the curve is continuous at the switch.
        val mod = if (sinceBeepMs <= PULSE_RISE_MS) {
            smoothstep(sinceBeepMs / PULSE_RISE_MS.toDouble())
        } else {
            // At 440 ms the fall is halfway: smoothstep(0.5) = 0.5, giving 0.35.
            1.0 - smoothstep((sinceBeepMs - PULSE_RISE_MS) / PULSE_FALL_MS.toDouble())
        }
        return (PULSE_PEAK * mod).toFloat().coerceIn(0f, 1f)
    }

    /** The pulse's decay alone, starting from [PULSE_PEAK] and reaching 0 after
     *  [PULSE_FALL_MS]. */
    fun fallLevel(elapsedMs: Long): Float {
        // Matches pulseAt's value at the start of its fall, so a held peak joins the decay without
        // a jump.
        if (elapsedMs <= 0) return PULSE_PEAK
        if (elapsedMs >= PULSE_FALL_MS) return 0f
        return (PULSE_PEAK * (1.0 - smoothstep(elapsedMs / PULSE_FALL_MS.toDouble()))).toFloat().coerceIn(0f, 1f)
    }

    /** Cubic smoothstep, clamped to [0, 1]. */
    private fun smoothstep(x: Double): Double {
        val c = x.coerceIn(0.0, 1.0)
        // 3c² − 2c³: 0 → 0, 0.5 → 0.5, 1 → 1, flat at both ends.
        return c * c * (3.0 - 2.0 * c)
    }

    /**
     * Polish name for the compass point closest to [relativeAngleDeg], for debug
     * readouts; the bottom name when the angle is missing or not finite.
     */
    fun edgeName(relativeAngleDeg: Double?): String {
        val a = relativeAngleDeg
        // Needed because roundToInt throws on NaN.
        if (a == null || !a.isFinite()) return EDGE_NAMES[4]
        val octant = (a / 45.0).roundToInt()
        // Double modulo maps negative or multi-turn octants into 0..7, e.g. -100° → -2 → 6
        // ("lewa").
        return EDGE_NAMES[(octant % EDGE_NAMES.size + EDGE_NAMES.size) % EDGE_NAMES.size]
    }
}
