package app.valrodex.app.ui.map

/**
 * First-person camera mode. It places the camera zoomed in at [FP_ZOOM] and pitched to
 * [FP_PITCH_DEG], centred a short ground lead ahead of the device position along a smoothed
 * heading, so the pitched map reads like a view from eye height.
 *
 * Pure Kotlin (same as [FpsCamera]), with no Android types.
 */
class FpsMode {
    var active = false
        private set
    var frames = 0L // frames produced since the last enter
        private set
    val bearingDeg: Double // smoothed heading the view currently faces (0 before the first frame)
        get() = if (bearing.isNaN()) 0.0 else bearing
    /**
     * NaN means no frame has been produced yet, so the next frame snaps to the heading instead of
     * easing from an old course.
     */
    private var bearing = Double.NaN
    private var lastFrame: FpsCamera? = null
    private var saved: FpsCamera? = null

    /** Enter at the camera the map was in; returns that camera, or null when already on. */
    fun enter(from: FpsCamera): FpsCamera? {
        if (active) return null
        active = true
        saved = from
        // Clearing the bearing makes the first frame after entering snap to the current heading
        // rather than ease from the previous session's course.
        bearing = Double.NaN
        lastFrame = null
        frames = 0
        return from
    }

    /** Leave; returns the camera to restore, or null when already off. */
    fun exit(): FpsCamera? {
        if (!active) return null
        active = false
        lastFrame = null
        bearing = Double.NaN
        // The saved camera is handed out once and then cleared.
        return saved.also { saved = null }
    }

    /** Snap the bearing to north; it is held until a moving fix with a heading turns it. */
    fun faceNorth() {
        bearing = NORTH
    }

    /**
     * One frame: the next first-person camera from the current position, heading, and speed.
     * The bearing turns only at or above [COURSE_MIN_MPS] so a stationary phone keeps its last
     * heading, and a non-finite heading holds the current bearing.
     * A non-finite position or a latitude outside [-90, 90] returns the last frame.
     */
    fun frame(lng: Double, lat: Double, headingDeg: Float, speedMps: Double): FpsCamera? {
        if (!active) return null
        // An invalid fix returns the last good frame. Before the first valid frame that is null.
        if (lng.isInfinite() || lng.isNaN() || lat.isInfinite() || lat.isNaN() ||
            lat !in -90.0..90.0
        ) {
            return lastFrame
        }
        val clampedLat = lat.coerceIn(-LAT_LIMIT, LAT_LIMIT) // keep away from the poles
        // A NaN or infinite speed counts as standing still, so it can never turn the view.
        val moving = !speedMps.isInfinite() && !speedMps.isNaN() && speedMps >= COURSE_MIN_MPS
        val heading = headingDeg.isFinite()
        bearing = when {
            // First frame: snap to the heading when known, otherwise face north.
            bearing.isNaN() -> if (heading) normalizeDeg(headingDeg.toDouble()) else NORTH
            // Moving with a known heading: ease toward it along the shortest arc.
            moving && heading -> easeAngle(bearing, normalizeDeg(headingDeg.toDouble()))
            moving -> bearing // unknown heading while moving: keep the current course
            else -> bearing // standing still: hold the last course
        }
        // Lead the centre forward along the bearing: latitude in metres per degree, longitude
        // further scaled by cos(lat) with a floor near the poles where it would divide by ~0.
        // Longitude is wrapped so the lead never crosses the ±180° seam out of range.
        val lead = groundLeadMeters(FP_PITCH_DEG)
        val rad = Math.toRadians(bearing)
        val eastM = lead * kotlin.math.sin(rad)
        val northM = lead * kotlin.math.cos(rad)
        // The floor applies to the cosine before the multiply, so the value never drops below 0.05
        // × 111320 = 5566 m per degree. At lat 60, cos is 0.5, giving 55660 m per degree.
        val metersPerDegLng = METERS_PER_DEG_LAT * kotlin.math.cos(Math.toRadians(clampedLat))
            .coerceAtLeast(MIN_COS_LAT) // polar floor
        val frame = FpsCamera(
            lng = wrapLng(lng + eastM / metersPerDegLng),
            lat = (clampedLat + northM / METERS_PER_DEG_LAT).coerceIn(-LAT_LIMIT, LAT_LIMIT),
            zoom = FP_ZOOM,
            pitch = FP_PITCH_DEG,
            bearingDeg = bearing,
        )
        // Only frames built from valid input are remembered, so a later bad fix falls back to this
        // one.
        lastFrame = frame
        frames++
        return frame
    }

    /** Drop all state: inactive, nothing saved, no bearing, no last frame, zero frames. */
    fun reset() {
        active = false
        saved = null
        bearing = Double.NaN
        lastFrame = null
        frames = 0
    }

    companion object {
        /** Camera pitch of the first-person view. */
        const val FP_PITCH_DEG = 74.0
        private const val MIN_COS_LAT = 0.05

        /**
         * Forward ground lead in metres: eye height × tan(pitch), with the pitch clamped to
         * [0, MAX_PITCH_DEG]; a non-finite pitch uses [FP_PITCH_DEG].
         */
        fun groundLeadMeters(pitchDeg: Double = FP_PITCH_DEG): Double {
            // A NaN or infinite pitch falls back to FP_PITCH_DEG. Any other pitch is clamped, so
            // tan stays finite and non-negative.
            val p = if (pitchDeg.isInfinite() || pitchDeg.isNaN()) {
                FP_PITCH_DEG
            } else {
                pitchDeg.coerceIn(0.0, MAX_PITCH_DEG)
            }
            return EYE_HEIGHT_M * kotlin.math.tan(Math.toRadians(p))
        }
        const val METERS_PER_DEG_LAT = 111320.0

        /** Eye height above the ground in metres, used for the forward lead. */
        const val EYE_HEIGHT_M = 1.7
        const val FP_ZOOM = 19.4
        private const val LAT_LIMIT = 85.0

        /** Upper bound for the pitch accepted by [groundLeadMeters]. */
        const val MAX_PITCH_DEG = 85.0

        /** Fraction of the shortest-arc heading difference applied per frame. */
        const val BEARING_EASE = 0.22

        /** Minimum speed (m/s) at which the heading may turn the view. */
        const val COURSE_MIN_MPS = 0.5

        private const val NORTH = 0.0

        /** Shortest-arc heading ease. */
        private fun easeAngle(current: Double, target: Double): Double {
            // Kotlin's % keeps the dividend's sign, so delta starts in (-360, 360) and is folded
            // into [-180, 180]. From 350 toward 10, delta is 20, giving 350 + 20 × 0.22 = 354.4.
            var delta = (target - current) % 360.0
            if (delta > 180.0) delta -= 360.0
            if (delta < -180.0) delta += 360.0
            return normalizeDeg(current + delta * BEARING_EASE)
        }

        /**
         * The +360 and second % undo a negative remainder. For example, -30 gives 330 and 725
         * gives 5.
         */
        private fun normalizeDeg(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

        /** Wrap a longitude into [-180, 180). */
        private fun wrapLng(lng: Double): Double {
            // For example, 190 wraps to -170 and -190 wraps to 170. Exactly 180 maps to -180.
            val r = (lng + 180.0) % 360.0
            return (if (r < 0) r + 360.0 else r) - 180.0
        }
    }
}
