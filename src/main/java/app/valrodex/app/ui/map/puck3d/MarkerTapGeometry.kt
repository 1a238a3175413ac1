package app.valrodex.app.ui.map.puck3d

import kotlin.math.cos
import kotlin.math.min

/**
 * Pure screen-space hit testing helpers for the 3D markers.
 *
 * A tap counts when it lands near either a marker's ground anchor or its
 * projected top. These helpers keep that touch forgiveness testable without
 * Android views or OpenGL state.
 */
object MarkerTapGeometry {
    /**
     * Tap radius is half the marker's screen height plus 20 px, clamped. A 40 px marker gets 40
     * px; 10 px becomes 25 and rises to 34; 100 px becomes 70 and drops to 56.
     */
    const val MIN_RADIUS_PX = 34.0
    const val MAX_RADIUS_PX = 56.0
    const val RADIUS_PADDING_PX = 20.0

    data class ScreenPoint(
        val x: Double,
        val y: Double,
    )

    data class TapCandidate(
        val slot: Int,
        val anchor: ScreenPoint,
        val topOffsetPx: Double,
        val radiusPx: Double,
    ) {
        /**
         * The top keeps the anchor's x and moves up by topOffsetPx, because screen y grows
         * downward.
         */
        val top: ScreenPoint
            get() = ScreenPoint(anchor.x, anchor.y - topOffsetPx)
    }

    /** Touch radius, clamped to [MIN_RADIUS_PX]..[MAX_RADIUS_PX]. */
    fun radiusPx(screenHeightPx: Double): Double =
        (screenHeightPx / 2.0 + RADIUS_PADDING_PX).coerceIn(MIN_RADIUS_PX, MAX_RADIUS_PX)

    /**
     * Screen projection rises by `height * cos(pitch)`. [hits] enforces the
     * same touch radius around both a candidate's anchor and its projected top.
     */
    fun topOffsetPx(screenHeightPx: Double, pitchDeg: Double): Double =
        screenHeightPx * cos(pitchDeg * Math.PI / 180.0)

    fun distanceSq(tap: ScreenPoint, candidate: TapCandidate): Double {
        val ax = tap.x - candidate.anchor.x
        val ay = tap.y - candidate.anchor.y
        val tx = tap.x - candidate.top.x
        val ty = tap.y - candidate.top.y
        // The tap is judged against whichever point is closer. Squared distances avoid a square
        // root, since callers compare against radius squared.
        return min((ax * ax + ay * ay), (tx * tx + ty * ty))
    }

    fun hits(tap: ScreenPoint, candidate: TapCandidate): Boolean =
        distanceSq(tap, candidate) <= candidate.radiusPx * candidate.radiusPx

    /** Closest hit candidate; on equal distance the earlier one wins. */
    fun nearest(tap: ScreenPoint, candidates: List<TapCandidate>): TapCandidate? {
        var best: TapCandidate? = null
        // Any real hit beats this start value, so an empty list or a tap that misses everything
        // returns null.
        var bestD = Double.MAX_VALUE
        for (candidate in candidates) {
            val d = distanceSq(tap, candidate)
            // Each candidate is limited by its own radius, so a larger radius can win with a
            // farther tap. Strict < keeps the earlier candidate on ties.
            if (!(d > candidate.radiusPx * candidate.radiusPx) && d < bestD) {
                best = candidate
                bestD = d
            }
        }
        return best
    }
}
