/*
 * Holds the pure geometry and formatting behind the camera navigation HUD, working on
 * latitude/longitude in degrees and bearings measured clockwise from north. hud is the entry
 * point. It checks the fix, picks a course through effectiveCourse, then finds the closest target
 * through nearest, which uses distanceMeters, initialBearingDeg, relativeAngleDeg and isBehind.
 * The labels come from compassLabel and formatDistance. Separate helpers choose a camera preview
 * size and rotation and map target kinds to proximity sounds. No state is kept, so each call
 * depends only on its arguments.
 */
package app.valrodex.app.ui.arcam

import app.valrodex.ar.proximity.ArProximitySound
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ArCamMath {
    const val EARTH_RADIUS_M = 6_371_000.0

    const val COLLECT_RANGE_METERS = 12.0
    const val BEHIND_TOLERANCE_DEG = 120.0
    const val COURSE_MIN_MPS = 0.5
    const val DEFAULT_MAX_METERS = 2_000.0
    private const val ASPECT_MATCH_TOLERANCE = 0.02

    /**
     * Only FIND targets count. The range is inclusive, and the closest in range wins. A NaN
     * distance fails the comparison and is dropped, and null means nothing is in reach.
     */
    fun collectibleInReach(
        targets: List<ArCamTarget>,
        fromLat: Double,
        fromLng: Double,
        rangeMeters: Double = COLLECT_RANGE_METERS,
    ): ArCamTarget? = targets
        .asSequence()
        .filter { it.kind == ArCamTargetKind.FIND }
        .map { it to distanceMeters(fromLat, fromLng, it.lat, it.lng) }
        .filter { (_, dist) -> dist <= rangeMeters }
        .minByOrNull { (_, dist) -> dist }
        ?.first

    // Haversine great-circle distance.
    fun distanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val phi1 = Math.toRadians(fromLat)
        val phi2 = Math.toRadians(toLat)
        val dPhi = Math.toRadians(toLat - fromLat)
        val dLam = Math.toRadians(toLng - fromLng)
        val sinHalfPhi = sin(dPhi / 2.0)
        val sinHalfLam = sin(dLam / 2.0)
        val h = sinHalfPhi * sinHalfPhi +
            cos(phi1) * cos(phi2) * (sinHalfLam * sinHalfLam)
        // Rounding can push sqrt(h) slightly above 1, which would make asin return NaN, so it is
        // clamped first.
        val a = 2.0 * asin(sqrt(h).coerceIn(0.0, 1.0))
        return EARTH_RADIUS_M * a
    }

    fun initialBearingDeg(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val phi1 = Math.toRadians(fromLat)
        val phi2 = Math.toRadians(toLat)
        val dLam = Math.toRadians(toLng - fromLng)
        val y = sin(dLam) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLam)
        // atan2 gives -180..180; normalising maps, for example, -90 (due west) to 270.
        return normalizeDeg(Math.toDegrees(atan2(y, x)))
    }

    fun normalizeDeg(deg: Double): Double {
        if (deg.isNaN() || deg.isInfinite()) return Double.NaN
        // Kotlin's % keeps the sign of the dividend, so -30 stays -30 and is lifted to 330, while
        // 720 becomes 0. NaN or infinite input returns NaN.
        val mod = deg % 360.0
        return if (mod < 0.0) mod + 360.0 else mod
    }

    fun relativeAngleDeg(targetBearingDeg: Double, courseDeg: Double): Double {
        if (targetBearingDeg.isNaN() || targetBearingDeg.isInfinite()) return Double.NaN
        if (courseDeg.isNaN() || courseDeg.isInfinite()) return Double.NaN
        // This wraps the difference into (-180, 180], with positive meaning clockwise of the
        // course. For bearing 10 and course 350, -340 becomes 20; for bearing 350 and course 10,
        // 340 becomes -20; exactly -180 is reported as 180.
        var diff = (targetBearingDeg - courseDeg) % 360.0
        if (diff > 180.0) diff -= 360.0
        else if (diff <= -180.0) diff += 360.0
        if (diff == -180.0) diff = 180.0
        return diff
    }

    fun isBehind(relativeDeg: Double?): Boolean {
        if (relativeDeg == null || relativeDeg.isNaN() || relativeDeg.isInfinite()) return false
        return abs(relativeDeg) > BEHIND_TOLERANCE_DEG
    }

    fun effectiveCourse(
        fix: ArCamFix,
        lastCourseDeg: Double?,
    ): Pair<Double?, Boolean> {
        // A heading is trusted only at speed of at least 0.5 m/s, and a missing speed counts as 0.
        // The Boolean in the result is false only for this fresh heading; it is true when the last
        // course is reused or none exists.
        val fresh = fix.headingDeg?.takeIf { !it.isNaN() && !it.isInfinite() }
            ?.takeIf { (fix.speedMps ?: 0.0) >= COURSE_MIN_MPS }
        return when {
            fresh != null -> normalizeDeg(fresh) to false
            lastCourseDeg != null && !lastCourseDeg.isNaN() && !lastCourseDeg.isInfinite() ->
                normalizeDeg(lastCourseDeg) to true
            else -> null to true
        }
    }

    fun compassLabel(courseDeg: Double?): String {
        if (courseDeg == null || courseDeg.isNaN() || courseDeg.isInfinite()) return "—"
        // This rounds to the nearest 45° sector. 22.4 gives 0.498, which rounds to 0 and N. 22.5
        // gives 0.5, which rounds up to 1 and NE. 350 gives 7.78, which rounds to 8 and wraps to 0
        // and N.
        val idx = ((normalizeDeg(courseDeg) / 45.0).roundToInt() % 8 + 8) % 8
        return COMPASS_POINTS[idx]
    }

    fun formatDistance(meters: Double): String {
        if (meters.isNaN() || meters.isInfinite() || meters < 0.0) return "—"
        // Under 1000 the value is whole metres. Below 10 km one decimal is kept, so 1234 becomes
        // "1.2 km". From 10 km up it rounds, so 12345 becomes "12 km". Locale.US keeps the decimal
        // point a dot.
        if (meters < 1000.0) return "${meters.roundToInt()} m"
        val km = meters / 1000.0
        return if (km < 10.0) String.format(Locale.US, "%.1f km", km)
        else "${km.roundToInt()} km"
    }

    fun nearest(
        fix: ArCamFix,
        targets: List<ArCamTarget>,
        courseDeg: Double?,
        maxMeters: Double = DEFAULT_MAX_METERS,
    ): ArCamNearest? {
        if (fix.lat.isNaN() || fix.lat.isInfinite()) return null
        if (fix.lng.isNaN() || fix.lng.isInfinite()) return null
        var best: ArCamTarget? = null
        var bestMeters = Double.MAX_VALUE
        var bestBearing = 0.0
        for (t in targets) {
            if (t.lat.isNaN() || t.lat.isInfinite()) continue
            if (t.lng.isNaN() || t.lng.isInfinite()) continue
            val d = distanceMeters(fix.lat, fix.lng, t.lat, t.lng)
            if (d.isNaN() || d.isInfinite()) continue
            if (d > maxMeters) continue
            // The strict comparison keeps the first of equally distant targets. The bearing is
            // only computed when a new best is found. maxMeters is inclusive.
            if (d < bestMeters) {
                bestMeters = d
                best = t
                bestBearing = initialBearingDeg(fix.lat, fix.lng, t.lat, t.lng)
            }
        }
        val picked = best ?: return null
        // Without a usable course there is no relative angle, so behind comes out false.
        val relDeg = courseDeg?.takeIf { !it.isNaN() && !it.isInfinite() }?.let {
            relativeAngleDeg(bestBearing, it)
        }
        return ArCamNearest(
            target = picked,
            distanceMeters = bestMeters,
            bearingDeg = bestBearing,
            relativeDeg = relDeg,
            behind = isBehind(relDeg),
            distanceLabel = formatDistance(bestMeters),
        )
    }

    fun hud(
        fix: ArCamFix?,
        targets: List<ArCamTarget>,
        lastCourseDeg: Double?,
        maxMeters: Double = DEFAULT_MAX_METERS,
    ): ArCamHudState {
        // Without a finite position, the HUD reports NO_POSITION and a stale, unlabelled course.
        if (fix == null || fix.lat.isNaN() || fix.lat.isInfinite() || fix.lng.isNaN() || fix.lng.isInfinite()) {
            return ArCamHudState(
                status = ArCamStatus.NO_POSITION,
                target = null,
                courseDeg = null,
                courseStale = true,
                courseLabel = "—",
            )
        }
        val (course, estimated) = effectiveCourse(fix, lastCourseDeg)
        val ne = nearest(fix, targets, course, maxMeters)
        // A missing target takes precedence over a missing course in the reported status.
        val status = when {
            ne == null -> ArCamStatus.NO_TARGET
            course == null -> ArCamStatus.NO_COURSE
            else -> ArCamStatus.NAVIGATING
        }
        return ArCamHudState(
            status = status,
            target = ne,
            courseDeg = course,
            courseStale = estimated,
            courseLabel = compassLabel(course),
        )
    }

    fun pickPreviewSize(
        candidates: List<Pair<Int, Int>>,
        viewWidth: Int,
        viewHeight: Int,
        maxPixels: Int = 2_400_000,
    ): Pair<Int, Int>? {
        if (viewWidth <= 0 || viewHeight <= 0) return null
        // Aspect is short side over long side, so portrait and landscape sizes compare equally;
        // 1920x1080 and a 1080x1920 view both give 0.5625.
        fun aspectOf(w: Int, h: Int): Double {
            val long = maxOf(w, h).toDouble()
            val short = minOf(w, h).toDouble()
            return if (long <= 0.0) 0.0 else short / long
        }
        val target = aspectOf(viewWidth, viewHeight)
        val feasible = candidates
            .filter { (w, h) -> w > 0 && h > 0 && w.toLong() * h.toLong() <= maxPixels.toLong() }
            .map { (w, h) -> Triple(w, h, abs(aspectOf(w, h) - target)) }
        if (feasible.isEmpty()) return null
        // Among sizes within 0.02 of the view's aspect, the largest pixel count under maxPixels
        // wins. If none match, the closest aspect wins regardless of size. Products use Long so
        // large dimensions cannot overflow Int.
        val matching = feasible.filter { it.third < ASPECT_MATCH_TOLERANCE }
        val pick = if (matching.isNotEmpty()) {
            matching.maxByOrNull { it.first.toLong() * it.second.toLong() }
        } else {
            feasible.minByOrNull { it.third }
        } ?: return null
        return pick.first to pick.second
    }

    fun previewRotationDegrees(
        sensorOrientation: Int,
        displayRotationDegrees: Int,
        frontFacing: Boolean,
    ): Int {
        // Inputs are first folded into 0..359, so -90 becomes 270.
        val sensor = ((sensorOrientation % 360) + 360) % 360
        val display = ((displayRotationDegrees % 360) + 360) % 360
        // Sensor 90 with display 90 gives 180 for a front camera and 0 for a back camera.
        return if (frontFacing) {
            (sensor + display + 360) % 360
        } else {
            ((sensor - display) % 360 + 360) % 360
        }
    }

    fun surfaceRotationForDegrees(degrees: Int): Int {
        val normalized = ((degrees % 360) + 360) % 360
        return when (normalized) {
            // These are the values of Android's Surface.ROTATION_90, _180 and _270. Any angle that
            // is not one of those three multiples of 90 maps to 0.
            90 -> 1
            180 -> 2
            270 -> 3
            else -> 0
        }
    }

    fun metersToKm(meters: Double): Double = meters / 1000.0

    private val COMPASS_POINTS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
}

/**
 * Both stop kinds share one sound, and POINT targets get no sound.
 */
fun proximitySoundFor(kind: ArCamTargetKind): ArProximitySound? = when (kind) {
    ArCamTargetKind.FIND -> ArProximitySound.FIND
    ArCamTargetKind.ROUTE_START -> ArProximitySound.ROUTE_START
    ArCamTargetKind.NEXT_STOP,
    ArCamTargetKind.ROUTE_STOP,
    -> ArProximitySound.ROUTE_STOP
    ArCamTargetKind.POINT -> null
}
