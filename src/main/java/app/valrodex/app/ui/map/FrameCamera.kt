package app.valrodex.app.ui.map

/**
 * Pure camera decisions for the map.
 */
internal const val RECENTER_ZOOM = 17.0

internal fun navViewOptions(): NavView = NavView(17.0, navPitchForZoom(17.0))

internal const val FOLLOW_ZOOM = 18.4

internal const val FOLLOW_PITCH = 52.0

internal const val CAMERA_COMMAND_GRACE_MS = 1_600L

internal const val CAMERA_COMMAND_SETTLE_MS = 120L

internal const val FOLLOW_ZOOM_EPSILON = 0.005

internal const val FOLLOW_PITCH_EPSILON = 0.05

internal const val FOLLOW_BEARING_EPSILON_DEG = 0.05

/** Minimum screen displacement, in pixels, for a follow write. */
internal const val FOLLOW_WRITE_THRESHOLD_PX = 0.30

private const val METERS_PER_DEG_LAT = 111_320.0

/** Web-Mercator ground resolution in meters per pixel. */
internal fun metersPerPixel(zoom: Double, latitudeDeg: Double): Double =
    156_543.03392 * kotlin.math.cos(Math.toRadians(latitudeDeg)) / Math.pow(2.0, zoom)

/**
 * Flat-earth approximation with longitude scaled by cos(latA). For example, 0.001° of latitude is
 * about 111 m.
 */
private fun metersBetween(lngA: Double, latA: Double, lngB: Double, latB: Double): Double {
    val dLat = (latB - latA) * METERS_PER_DEG_LAT
    val dLng = (lngB - lngA) * METERS_PER_DEG_LAT * kotlin.math.cos(Math.toRadians(latA))
    return kotlin.math.hypot(dLat, dLng)
}

/**
 * Whether a follow write would visibly change the camera: a zoom or bearing change beyond its
 * epsilon, or a move of at least [thresholdPx] screen pixels. Non-finite last position or zoom
 * always writes.
 */
internal fun shouldWriteFollow(
    lastLng: Double, lastLat: Double, lastBearing: Double, lastZoom: Double,
    lng: Double, lat: Double, bearing: Double, zoom: Double, latitudeDeg: Double,
    thresholdPx: Double = FOLLOW_WRITE_THRESHOLD_PX
): Boolean {
    if (!lastLng.isFinite() || !lastLat.isFinite() || !zoom.isFinite() || !lastZoom.isFinite()) return true
    if (kotlin.math.abs(zoom - lastZoom) > FOLLOW_ZOOM_EPSILON) return true
    // The bearing check is skipped while no finite last bearing exists.
    if (lastBearing.isFinite() && kotlin.math.abs(angleDiffDeg(bearing, lastBearing)) > FOLLOW_BEARING_EPSILON_DEG)
        return true
    // At zoom 18.4 on the equator, one pixel is about 0.45 m, so the threshold is about 0.14 m of
    // movement.
    return metersBetween(lng, lat, lastLng, lastLat) >=
        metersPerPixel(zoom, latitudeDeg) * thresholdPx
}

/** Shortest angular distance, 0..180. Handles wraparound at 360/0. */
internal fun angleDiffDeg(a: Double, b: Double): Double {
    // For example, angleDiffDeg(350, 10) gives a raw difference of 340, which folds to 20.
    val diff = kotlin.math.abs(a - b) % 360.0
    return if (diff > 180.0) 360.0 - diff else diff
}

/**
 * Smoothstep easing for map rotation.
 */
internal fun northEase(progress: Double): Double {
    val p = progress.coerceIn(0.0, 1.0)
    // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
    return p * p * (3.0 - 2.0 * p)
}

/**
 * eased 0 keeps fromBearing. eased 1 lands on a multiple of 360, for example 270 + 90 = 360, not
 * necessarily 0.
 */
internal fun northBearing(fromBearing: Double, eased: Double): Double =
    fromBearing + bearingDeltaToNorth(fromBearing) * eased

/** Signed rotation, within -180..180, that turns [bearing] to north. */
internal fun bearingDeltaToNorth(bearing: Double): Double {
    // Kotlin % keeps the dividend's sign, so delta lies in (-360, 360) before folding. For
    // example, 270 folds to -90 and the function returns 90.
    var delta = bearing % 360.0
    if (delta > 180.0) delta -= 360.0
    if (delta < -180.0) delta += 360.0
    return -delta
}
