package app.valrodex.app.ui.map.puck3d

import app.valrodex.app.ui.map.FindClustering
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Box-built marker meshes for route waypoints, one model per state: a flag
 * for the start, a beacon for the next stop, posts for the first and regular
 * stops and a low grey stub once a stop is done. The next stop pulses.
 */
object RouteMarkerGeometry {
    const val COLOR_FLAG = "#E9C46A"
    const val COLOR_POLE = "#264653"
    const val COLOR_START = "#2A9D8F"
    const val COLOR_STOP = "#1D6B63"
    const val COLOR_SPARK = "#FFF3C4"
    const val COLOR_DONE = "#6B7280"

    /** At or above this zoom the marker is [MARKER_PIXELS] tall on screen. */
    const val MARKER_FULL_ZOOM = 17.0
    /** At or below this zoom the marker is [MARKER_MIN_PIXELS] tall on screen. */
    const val MARKER_FAR_ZOOM = 12.5
    /** On-screen height (px) at [MARKER_FULL_ZOOM]. */
    const val MARKER_PIXELS = 38.0
    /** On-screen height (px) at [MARKER_FAR_ZOOM]. */
    const val MARKER_MIN_PIXELS = 14.0
    /** Cap on the pulsed on-screen height. */
    const val MARKER_MAX_PIXELS = 43.0
    /** World-height cap, in metres. */
    const val MARKER_MAX_METERS = 11.0
    /** Reference model height used to normalise the marker scale. */
    const val STOP_HEIGHT_METERS = 0.52
    /** Calm "in range" pulse: scale swell + lift amplitude + bob height. */
    const val PULSE_SCALE_GAIN = 0.12
    const val PULSE_LIFT_GAIN = 0.22
    const val PULSE_PERIOD_MS = 1_100.0
    const val NEXT_BOB_METERS = 0.05
    /** Below this zoom the marker is drawn as a pad. */
    val MARKER_PAD_BELOW_ZOOM: Double = FindMarkerGeometry.PAD_CROSSOVER_ZOOM
    /** Pad sizes for the zoom ramp. */
    const val MARKER_PAD_PIXELS = 22.0
    const val MARKER_PAD_FAR_PIXELS = 18.0
    const val MARKER_PAD_BELOW_PIXELS = 14.0
    const val MARKER_PAD_SHRINK_ZOOM = 13.0

    const val STATE_START = "start"
    const val STATE_NEXT = "next"
    const val STATE_FIRST = "first"
    const val STATE_STOP = "stop"
    const val STATE_DONE = "done"

    val STATES: List<String> = listOf(
        STATE_START,
        STATE_NEXT,
        STATE_FIRST,
        STATE_STOP,
        STATE_DONE,
    )

    /**
     * Each model stacks from the ground up. Stop spans 0..0.10, 0.10..0.42 and 0.42..0.52,
     * matching STOP_HEIGHT_METERS.
     */
    val MODELS: Map<String, List<FindMarkerGeometry.Box>> = mapOf(
        STATE_START to listOf(
            FindMarkerGeometry.Box("plinth", 0.00, 0.06, 0.00, 0.46, 0.12, 0.46, COLOR_POLE),
            FindMarkerGeometry.Box("pole", 0.00, 0.52, 0.00, 0.10, 0.80, 0.10, COLOR_POLE),
            FindMarkerGeometry.Box("flag", 0.21, 0.78, 0.00, 0.32, 0.24, 0.06, COLOR_START),
            FindMarkerGeometry.Box("cap", 0.00, 0.96, 0.00, 0.16, 0.08, 0.16, COLOR_FLAG),
        ),
        STATE_NEXT to listOf(
            FindMarkerGeometry.Box("plinth", 0.00, 0.06, 0.00, 0.50, 0.12, 0.50, COLOR_POLE),
            FindMarkerGeometry.Box("post", 0.00, 0.38, 0.00, 0.24, 0.52, 0.24, COLOR_START),
            FindMarkerGeometry.Box("ring", 0.00, 0.70, 0.00, 0.34, 0.12, 0.34, COLOR_FLAG),
            FindMarkerGeometry.Box("spark", 0.00, 0.86, 0.00, 0.18, 0.20, 0.18, COLOR_SPARK),
        ),
        STATE_FIRST to listOf(
            FindMarkerGeometry.Box("plinth", 0.00, 0.05, 0.00, 0.44, 0.10, 0.44, COLOR_POLE),
            FindMarkerGeometry.Box("post", 0.00, 0.29, 0.00, 0.22, 0.38, 0.22, COLOR_STOP),
            FindMarkerGeometry.Box("cap", 0.00, 0.52, 0.00, 0.30, 0.08, 0.30, COLOR_FLAG),
        ),
        STATE_STOP to listOf(
            FindMarkerGeometry.Box("plinth", 0.00, 0.05, 0.00, 0.42, 0.10, 0.42, COLOR_POLE),
            FindMarkerGeometry.Box("post", 0.00, 0.26, 0.00, 0.20, 0.32, 0.20, COLOR_STOP),
            FindMarkerGeometry.Box("cap", 0.00, 0.47, 0.00, 0.26, 0.10, 0.26, COLOR_START),
        ),
        STATE_DONE to listOf(
            FindMarkerGeometry.Box("plinth", 0.00, 0.04, 0.00, 0.38, 0.08, 0.38, COLOR_DONE),
            FindMarkerGeometry.Box("post", 0.00, 0.16, 0.00, 0.18, 0.16, 0.18, COLOR_DONE),
        ),
    )

    /** Per-state size multiplier. */
    fun stateScale(state: String): Double = when (state) {
        // These multipliers scale both the on-screen size and the 11 m world cap, so start is
        // capped at 1.45 * 11 = 15.95 m.
        STATE_START -> 1.45
        STATE_FIRST -> 1.15
        STATE_NEXT -> 1.15
        else -> 1.0
    }

    /** Pad size in pixels for the given zoom. */
    fun padPixels(zoom: Double): Double =
        FindMarkerGeometry.padPixelsRamp(
            zoom = zoom,
            nearPx = MARKER_PAD_PIXELS,
            farPx = MARKER_PAD_FAR_PIXELS,
            nearZoom = MARKER_PAD_BELOW_ZOOM,
            shrinkZoom = MARKER_PAD_SHRINK_ZOOM,
        )

    /** State-specific pad size. */
    fun padPixelsFor(state: String, zoom: Double): Double =
        padPixels(zoom) * padStateScale(state)

    fun padStateScale(state: String): Double = 1.0

    fun padColor(state: String): String = when (state) {
        STATE_START -> "#2A9D8F"
        STATE_FIRST -> "#2A9D8F"
        STATE_NEXT -> "#E9C46A"
        STATE_STOP -> "#1D6B63"
        STATE_DONE -> "#6B7280"
        else -> "#1D6B63"
    }

    fun boxes(state: String): List<FindMarkerGeometry.Box> =
        FindMarkerGeometry.withPlinthRim(MODELS[state] ?: MODELS.getValue(STATE_STOP))

    fun isHighlighted(state: String): Boolean =
        state == STATE_NEXT

    fun heightMeters(state: String = STATE_STOP): Double =
        FindMarkerGeometry.heightMeters(boxes(state))

    fun footprintMeters(state: String = STATE_STOP): Double =
        FindMarkerGeometry.footprintMeters(boxes(state))

    fun shadowRadius(state: String): FloatArray =
        FindMarkerGeometry.shadowRadius(boxes(state))

    fun buildVertices(state: String): FloatArray =
        FindMarkerGeometry.buildVertices(boxes(state))

    /** Calm 0..1 swell driving the pulse scale, lift and bob. */
    private fun pulsePhase(nowMs: Double): Double {
        val period = PULSE_PERIOD_MS
        // sin runs -1..1, so the phase runs 0..1 with one full cycle every 1100 ms. At 275 ms the
        // phase is 1.
        return 0.5 + 0.5 * sin(nowMs * 2.0 * PI / period)
    }

    /**
     * Scale runs 1.0..1.12.
     */
    fun pulseScale(nowMs: Double): Double = 1.0 + PULSE_SCALE_GAIN * pulsePhase(nowMs)

    /** Extra tip lift for the pulse. */
    fun pulseLift(nowMs: Double): Double = PULSE_LIFT_GAIN * pulsePhase(nowMs)

    /** Extra baseline bob for the current stop, in metres. */
    fun pulseBobMeters(nowMs: Double): Double =
        NEXT_BOB_METERS * pulsePhase(nowMs)

    /** World-space default marker height for a zoom/latitude. */
    fun markerWorldHeightMeters(zoom: Double, latitudeDeg: Double): Double =
        min(markerPixels(zoom) * FindClustering.metersPerPixel(zoom, latitudeDeg), MARKER_MAX_METERS)

    /**
     * The height ratio keeps taller models relatively taller. At zoom 17 a model twice the stop
     * height is 76 px worth of metres before the state scale.
     */
    fun markerStateWorldMeters(state: String, zoom: Double, latitudeDeg: Double): Double =
        minOf(
            heightMeters(state) / STOP_HEIGHT_METERS * markerPixels(zoom)
                * FindClustering.metersPerPixel(zoom, latitudeDeg) * stateScale(state),
            stateScale(state) * MARKER_MAX_METERS,
        )

    fun markerUsesPad(zoom: Double, latitudeDeg: Double): Boolean =
        zoom < MARKER_PAD_BELOW_ZOOM

    fun markerScreenPixels(state: String, zoom: Double, latitudeDeg: Double): Double {
        // Below the crossover zoom the size comes from the pad ramp, not the model height.
        if (markerUsesPad(zoom, latitudeDeg)) return padPixelsFor(state, zoom)
        val metersPerPixel = FindClustering.metersPerPixel(zoom, latitudeDeg)
        // Dividing by the same metres-per-pixel turns metres back into pixels. A stop at zoom 17
        // gives 38 px unless the 11 m cap bites.
        return markerStateWorldMeters(state, zoom, latitudeDeg) / metersPerPixel
    }

    fun markerTopMeters(state: String, zoom: Double, latitudeDeg: Double): Double =
        markerStateWorldMeters(state, zoom, latitudeDeg)

    /**
     * Uniform scale factor applied to the base-height marker mesh, with the
     * world height capped at [MARKER_MAX_METERS].
     */
    fun markerScaleFactor(zoom: Double, latitudeDeg: Double): Double =
        markerWorldHeightMeters(zoom, latitudeDeg) / STOP_HEIGHT_METERS

    fun markerScaleFor(
        state: String,
        zoom: Double,
        latitudeDeg: Double,
        nowMs: Double,
    ): Double {
        val pulse = if (isHighlighted(state)) pulseScale(nowMs) else 1.0
        // The pulse applies before the pixel cap, so 38 * 1.12 = 42.56 px stays under 43.
        val desired = minOf(markerPixels(zoom) * pulse, MARKER_MAX_PIXELS) *
            FindClustering.metersPerPixel(zoom, latitudeDeg) *
            heightMeters(state) / STOP_HEIGHT_METERS
        val cappedByState = desired * stateScale(state)
        val statePulseCapped = minOf(cappedByState, stateScale(state) * MARKER_MAX_METERS)
        // Dividing by heightMeters cancels the height ratio in desired. The result scales model
        // units, e.g. a stop at zoom 17 gets 38 * mpp / 0.52.
        return statePulseCapped / heightMeters(state)
    }

    fun markerPixels(zoom: Double): Double =
        when {
            zoom >= MARKER_FULL_ZOOM -> MARKER_PIXELS
            zoom <= MARKER_FAR_ZOOM -> MARKER_MIN_PIXELS
            else -> {
                // This ramps linearly between the far and full zooms. Zoom 14.75 gives t = 0.5 and
                // 14 + 24 * 0.5 = 26 px.
                val t = (zoom - MARKER_FAR_ZOOM) / (MARKER_FULL_ZOOM - MARKER_FAR_ZOOM)
                MARKER_MIN_PIXELS + (MARKER_PIXELS - MARKER_MIN_PIXELS) * t
            }
        }
}
