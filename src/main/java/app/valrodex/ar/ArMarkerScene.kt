package app.valrodex.ar

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure AR scene-policy math: selection, diff, refresh throttle, geo-math and
 * status lines. Plain Kotlin + java.lang.Math, with no ARCore or SceneView
 * dependencies, so it can be unit-tested without Android.
 */
object ArMarkerScene {
    const val LOAD_RADIUS_M = 300.0
    const val MAX_MARKERS = 12
    const val REFRESH_MIN_MOVE_M = 25.0
    /**
     * Time fallback: a device that stays within 25 m still refetches every 15 s.
     */
    const val REFRESH_INTERVAL_MS = 15_000L

    /** Upper cap on markers supplied to the scene. */
    const val MAX_SUPPLIED_MARKERS = 120

    /** Distance within which a "get closer" hint applies. */
    const val NEAR_HINT_METERS = 60.0

    /** Wspólny promień zbierania. */
    const val COLLECT_RANGE_METERS = 12.0

    /* Progi dokładności dla postawienia: pozioma dokładność GPS i dokładność kompasu (yaw). */
    const val PLACE_ACCURACY_METERS = 20.0
    const val PLACE_YAW_ACCURACY_DEGREES = 30.0

    /** Route variants are drawn larger than the rest. */
    fun scaleFor(variant: String): Float = if (variant.startsWith("route")) 2.4f else 1.2f

    /**
     * Exactly (0, 0) is treated as no fix, so a real point at that spot is rejected too.
     */
    fun hasPosition(lat: Double, lng: Double): Boolean =
        lat.isFinite() && lng.isFinite() && !(lat == 0.0 && lng == 0.0)

    /**
     * Flat-earth horizontal distance (equirectangular).
     * Good enough over the short selection radius.
     */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        // Longitude is scaled by cos of the midpoint latitude. At 60° a degree of longitude counts
        // half as far as a degree of latitude.
        val dLng = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2.0))
        // 6 371 000 is the mean Earth radius in metres. A 0.001° latitude step gives about 111 m.
        return 6_371_000.0 * sqrt(dLat * dLat + dLng * dLng)
    }

    /** Initial bearing in degrees (0..360) from point A to B. */
    fun bearingDeg(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLambda = Math.toRadians(lng2 - lng1)
        val y = sin(dLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
        // atan2 returns -180..180. Adding 360 and taking the remainder maps it to 0..360, so -90
        // (west) becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * 8-kierunkowy opis kierunku z punktu A do B (np. "na północny wschód").
     * Bazuje na bearingDeg().
     */
    fun compassDirectionPl(lat1: Double, lng1: Double, lat2: Double, lng2: Double): String {
        val bearing = bearingDeg(lat1, lng1, lat2, lng2)
        // Rounding to the nearest 45° sector centres each label on its heading. For example, 350°
        // gives 7.78, which rounds to 8 and wraps to 0 (north).
        val idx = (bearing / 45.0).roundToInt() % 8
        return when (idx) {
            0 -> "na północ"
            1 -> "na północny wschód"
            2 -> "na wschód"
            3 -> "na południowy wschód"
            4 -> "na południe"
            5 -> "na południowy zachód"
            6 -> "na zachód"
            else -> "na północny zachód"
        }
    }

    /** A non-finite or non-positive radius falls back to the 300 m window. */
    fun sanitizeRadius(raw: Double): Double = if (raw.isFinite() && raw > 0.0) raw else LOAD_RADIUS_M

    /**
     * The baseline scene policy: up to [max] distinct marker ids with a valid
     * position inside [radiusM], in input order. A missing/invalid user
     * position yields nothing.
     */
    fun selectForScene(
        markers: List<ArMarkerRequest>,
        lat: Double,
        lng: Double,
        radiusM: Double = LOAD_RADIUS_M,
        max: Int = MAX_MARKERS,
    ): List<String> {
        // `!(radiusM > 0.0)` also rejects NaN, since every comparison with NaN is false. A
        // non-positive max likewise returns empty before any scanning.
        if (max <= 0 || !(radiusM > 0.0) || !hasPosition(lat, lng)) return emptyList()
        val out = ArrayList<String>(max)
        markers.asSequence()
            .filter { hasPosition(it.lat, it.lng) }
            .filter { distanceMeters(lat, lng, it.lat, it.lng) <= radiusM }
            .forEach { marker -> if (out.size < max && marker.id !in out) out.add(marker.id) }
        return out
    }

    /** Minimal desired-vs-current reconciliation: what to place / destroy. */
    fun diff(current: List<String>, wanted: List<String>): ArMarkerDiff =
        ArMarkerDiff(
            toAdd = wanted.distinct().filter { it !in current },
            toRemove = current.distinct().filter { it !in wanted },
        )

    /**
     * The refresh-throttle decision: refetch on the first usable position, when
     * the device moved at least [REFRESH_MIN_MOVE_M], or once [REFRESH_INTERVAL_MS] elapsed.
     */
    fun shouldRefresh(
        lastLat: Double,
        lastLng: Double,
        nowLat: Double,
        nowLng: Double,
        lastRefreshMs: Long,
        nowMs: Long,
    ): Boolean = when {
        // Order matters. Without a current fix nothing refreshes, even after the interval. A
        // missing last fix then forces a refresh before distance or time is checked.
        !hasPosition(nowLat, nowLng) -> false
        !hasPosition(lastLat, lastLng) -> true
        distanceMeters(lastLat, lastLng, nowLat, nowLng) >= REFRESH_MIN_MOVE_M -> true
        else -> nowMs - lastRefreshMs >= REFRESH_INTERVAL_MS
    }

    fun sceneCountLine(inScene: Int): String = "w scenie: $inScene"

    /**
     * The scene-counter's full status line: how many markers are in the scene,
     * how many are actually placed, and the total.
     */
    fun sceneLine(inScene: Int, placed: Int, total: Int): String =
        "${sceneCountLine(inScene)} | postawione $placed z $total"

    /** "w promieniu 150 m: 3" — marker count within the rounded radius. */
    fun radiusLine(radiusM: Double, inRadius: Int): String =
        "w promieniu ${radiusM.roundToInt()} m: $inRadius"

    /** Anchor tallies: terrain vs WGS84 anchors and how many failed. */
    fun anchorLine(terrain: Int, wgs84: Int, failed: Int): String =
        "kotwice: $terrain ziemia, $wgs84 WGS84, $failed błędów"

    /** Model tallies: loaded vs failed. */
    fun modelLine(loaded: Int, failed: Int): String =
        "modele: $loaded wczytane, $failed błędów"

    /**
     * Whether the current tracking sample is accurate enough to place:
     * horizontal accuracy within [PLACE_ACCURACY_METERS] and yaw accuracy
     * within [PLACE_YAW_ACCURACY_DEGREES].
     */
    fun shouldPlaceNow(horizontalAccuracyMeters: Double, yawAccuracyDegrees: Double): Boolean =
        horizontalAccuracyMeters <= PLACE_ACCURACY_METERS &&
            yawAccuracyDegrees <= PLACE_YAW_ACCURACY_DEGREES
}

/** Distance helper delegating to [ArMarkerScene.distanceMeters]. */
fun horizontalDistanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
    ArMarkerScene.distanceMeters(lat1, lng1, lat2, lng2)

/** Direction helper delegating to [ArMarkerScene.compassDirectionPl]. */
fun compassDirectionPl(lat1: Double, lng1: Double, lat2: Double, lng2: Double): String =
    ArMarkerScene.compassDirectionPl(lat1, lng1, lat2, lng2)
