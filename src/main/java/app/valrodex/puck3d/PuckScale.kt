package app.valrodex.puck3d

import kotlin.math.cos
import kotlin.math.pow

/** Pixel-stable screen size of the puck — pure math, testable on the JVM.
 *
 *  The size relation used here:
 *
 *    pixelHeight × meters-per-world-pixel(zoom, anchorLat) = sizeMeters(zoom)
 */
internal object PuckScale {
    /** Zoom at which the pixel scale is neutral (1.0). */
    const val FOLLOW_ZOOM = 18.4

    /** Base pixel height at the anchor (follow mode). */
    const val FOLLOW_PIXEL_HEIGHT = 24.0

    /** Size in ground meters of one model unit. */
    const val MODEL_UNIT_METERS = 3.4

    /** Clamp range for the zoom-dependent pixel scale. */
    const val MIN_PIXEL_SCALE = 0.35
    const val MAX_PIXEL_SCALE = 2.3

    /** Target size in GROUND meters at a given zoom, clamped to
     *  [0.85, MAX_PIXEL_SCALE × MODEL_UNIT_METERS]. */
    fun sizeMeters(zoom: Double): Double {
        val pixelScale = 2.0.pow(zoom - FOLLOW_ZOOM)
            .coerceIn(MIN_PIXEL_SCALE, MAX_PIXEL_SCALE)
        // Inside the pixel-scale clamp the two powers cancel, giving 3.4 m; at zoom 20.4 it is
        // 0.25 × 3.4 × 2.3 ≈ 1.96 m.
        return (2.0.pow(FOLLOW_ZOOM - zoom) * MODEL_UNIT_METERS * pixelScale)
            .coerceIn(0.85, MAX_PIXEL_SCALE * MODEL_UNIT_METERS)
    }

    /** Meters per WORLD pixel at the anchor (web-mercator metric with 512-pixel tiles). */
    fun metersPerWorldPixel(zoom: Double, lat: Double): Double {
        // 6,378,137 m is the WGS84 equatorial radius; at the equator zoom 0 gives about 78,272 m
        // per pixel, halving per zoom level.
        val metersPerPixel = cos(lat * Math.PI / 180.0) * 2.0 * Math.PI * 6_378_137.0 /
            (2.0.pow(zoom) * 512.0)
        return metersPerPixel
    }

    /** Pixel height at which the model appears on the map right now: size ÷ (meters per pixel). */
    fun pixelHeight(zoom: Double, lat: Double): Double =
        sizeMeters(zoom) / metersPerWorldPixel(zoom, lat)

    /** Inverse of [pixelHeight]: ground meters that span [pixelHeight] pixels at the given zoom and latitude. */
    fun metersForPixelHeight(pixelHeight: Double, zoom: Double, lat: Double): Double =
        pixelHeight * metersPerWorldPixel(zoom, lat)
}
