package app.valrodex.app.ui.map.puck3d

import app.valrodex.core.marker.MarkerAnimation
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A small map marker for a find: a plinth, a crate and a spark, as flat-shaded world-METRE boxes
 * anchored so y=0 sits on the ground and north is +Z.
 *
 * All animation goes through [spinDegrees] / [bobMeters] / [blinkAlpha] — pure functions of the
 * clock, no runtime state.
 */
object FindMarkerGeometry {
    /** One axis-aligned box in world metres, up to +Y / north to +Z. */
    data class Box(
        val name: String,
        val cx: Double,
        val cy: Double,
        val cz: Double,
        val sx: Double,
        val sy: Double,
        val sz: Double,
        val colorHex: String,
    )

    // Palette.
    const val COLOR_SPARK = "#FFF3C4"
    const val COLOR_CRATE = "#E9C46A"
    const val COLOR_RAIL = "#264653"
    const val COLOR_DONE = "#8E9B99"
    const val COLOR_FOCUS_RING = "#2A9D8F" // focus ring around a marker

    /** "find" (full colour) | "find-done" (collected, shrunk and muted) | "find-focused". */
    const val VARIANT_FIND = "find"
    const val VARIANT_FIND_DONE = "find-done"
    const val VARIANT_FIND_FOCUSED = "find-focused"

    /** The live find: a plinth, a crate and a spark above it. y=0 is the ground. */
    val BOXES: List<Box> =
        withPlinthRim(
            listOf(
                Box("plinth", 0.0, 0.05, 0.0, 0.55, 0.10, 0.55, COLOR_RAIL),
                Box("crate", 0.0, 0.27, 0.0, 0.38, 0.34, 0.38, COLOR_CRATE),
                Box("spark", 0.0, 0.55, 0.0, 0.14, 0.16, 0.14, COLOR_SPARK),
            ),
        )

    /** Ground pad: a domed disc with a darker outer ring, and the rim under the plinth. */
    const val PAD_DIAMETER_METERS = 1.0
    const val PAD_DOME_HEIGHT_FRACTION = 0.33
    const val PAD_DOME_BANDS = 2
    const val PAD_DOME_LIGHT_GAIN = 0.42
    const val PAD_DOME_EDGE_DARKEN = 0.16
    const val PAD_TRIANGLES_PER_SEGMENT = 7
    const val PAD_VERTICES_PER_SEGMENT = PAD_TRIANGLES_PER_SEGMENT * 3
    const val RIM_HEIGHT_METERS = 0.04
    const val RIM_MARGIN_METERS = 0.03
    const val COLOR_RIM = "#F4EFDF"
    const val PART_PLINTH_RIM = "plinth-rim"

    // Pad tuning.
    const val PAD_SEGMENTS = 24
    const val PAD_LIFT_METERS = 0.06f
    const val PAD_RING_FRACTION = 0.24
    const val COLOR_TEAL = "#2A9D8F"
    const val COLOR_PAD_RING = "#264653"
    const val PAD_RING_DARKEN = 0.28

    /** Collected finds in a muted grey, without the spark. */
    val BOXES_DONE: List<Box> =
        withPlinthRim(
            listOf(
                Box("plinth", 0.0, 0.05, 0.0, 0.55, 0.10, 0.55, COLOR_DONE),
                Box("crate", 0.0, 0.27, 0.0, 0.38, 0.34, 0.38, COLOR_DONE),
            ),
        )

    /** The actively-focused marker wears a flat teal ring on the ground under itself. */
    const val FOCUS_RING_METERS = 0.86
    const val FOCUS_RING_HEIGHT_METERS = 0.06
    val BOXES_FOCUSED: List<Box> =
        listOf(
            Box("focus-ring", 0.0, FOCUS_RING_HEIGHT_METERS / 2, 0.0, FOCUS_RING_METERS, FOCUS_RING_HEIGHT_METERS, FOCUS_RING_METERS, COLOR_FOCUS_RING),
        ) + BOXES

    /** Multiplicative size factor and alpha applied to a collected find. */
    const val FADED_SCALE = 0.55
    const val FADED_ALPHA = 0.82f

    /**
     * Centres are scaled too, so the stack shrinks about the ground origin and stays seated. The
     * crate bottom moves from 0.10 to 0.055, exactly on the scaled plinth top.
     */
    fun scaled(
        boxes: List<Box>,
        factor: Double,
    ): List<Box> = boxes.map { it.copy(cx = it.cx * factor, cy = it.cy * factor, cz = it.cz * factor, sx = it.sx * factor, sy = it.sy * factor, sz = it.sz * factor) }

    /**
     * Radius + feather (world metres) of the layout's ground shadow, derived from its
     * footprint: `[radius, feather]`.
     */
    fun shadowRadius(boxes: List<Box>): FloatArray {
        val footprint = footprintMeters(boxes)
        return floatArrayOf(
            (footprint * 0.6).toFloat(),
            (footprint * 0.4).toFloat(),
        )
    }

    /** The box-stack variant to render for a find's [variant] string. */
    fun boxesForVariant(variant: String): List<Box> =
        when (variant) {
            // Collected finds use the shrunk set here, while boxes(true) returns the unscaled
            // BOXES_DONE. Any unknown variant string falls back to BOXES.
            VARIANT_FIND_DONE -> BOXES_FADED
            VARIANT_FIND_FOCUSED -> BOXES_FOCUSED
            else -> BOXES
        }

    /**
     * Prepend a slightly larger base rim to an assembled stand.
     */
    fun withPlinthRim(boxes: List<Box>): List<Box> {
        // Only the first box named "plinth" gets a rim. A list without one is returned unchanged.
        val p = boxes.firstOrNull { it.name == "plinth" }
            ?: return boxes
        // The rim sits on the ground (0..0.04 m) and is 0.06 m wider than the plinth, 0.61 m for
        // the stock plinth. It goes first in the list.
        val rim = Box(PART_PLINTH_RIM, p.cx, RIM_HEIGHT_METERS / 2, p.cz, p.sx + RIM_MARGIN_METERS * 2, RIM_HEIGHT_METERS, p.sz + RIM_MARGIN_METERS * 2, COLOR_RIM)
        return listOf(rim) + boxes
    }

    /** The box-stack variant to render for a find. */
    fun boxes(collected: Boolean): List<Box> = if (collected) BOXES_DONE else BOXES

    /**
     * Must stay below BOXES_DONE for the same top-to-bottom initialisation reason. Crate height
     * 0.44 m × 0.55 gives 0.242 m.
     */
    val BOXES_FADED: List<Box> = scaled(BOXES_DONE, FADED_SCALE)

    /** Blink of the focused marker. */
    const val BLINK_PERIOD_MS = 1_800.0
    const val BLINK_DEPTH = 0.18

    const val FOCUSED_ALPHA_MIN = 0.85f

    /**
     * Zoom under which a find renders as a screen-space sprite instead of world geometry: where the
     * map reaches 0.9 m per pixel at [WARSAW_LATITUDE].
     */
    val MARKER_SPRITE_BELOW_ZOOM: Double =
        zoomForMetersPerPixel(
            0.90,
            WARSAW_LATITUDE,
        )

    // Animation primitives, delegated to MarkerAnimation.
    const val SPIN_PERIOD_MS = 12_000.0

    const val BOB_AMPLITUDE_METERS = 0.06

    const val BOB_PERIOD_MS = 2_600.0

    fun spinDegrees(nowMs: Double): Double = MarkerAnimation.spinDegrees(nowMs)

    fun bobMeters(nowMs: Double): Double = MarkerAnimation.bobMeters(nowMs)

    fun blinkAlpha(nowMs: Double): Double = MarkerAnimation.blinkAlpha(nowMs)

    /** Focused-marker alpha: the blink mapped onto [FOCUSED_ALPHA_MIN]..1. */
    fun focusedAlpha(nowMs: Double): Double = FOCUSED_ALPHA_MIN + blinkAlpha(nowMs) * (1f - FOCUSED_ALPHA_MIN)

    // Marker sizing from the Web-Mercator scale.
    const val WARSAW_LATITUDE = 52.23

    const val MARKER_PIXELS = 30.0
    const val MARKER_SPRITE_PIXELS = 22.0
    const val MARKER_SPRITE_FAR_PIXELS = 18.0
    const val MARKER_SPRITE_BELOW_PIXELS = 10.0

    const val MARKER_PAD_SHRINK_ZOOM = 13.0

    /** At or above this 3D height in px a revealed find counts as close. */
    const val MARKER_CLOSE_PIXELS = 20.0

    /**
     * The 30 px cap holds only while 9 m covers 30 px, i.e. at or below 0.3 m/px, about zoom 17.29
     * at Warsaw's latitude. At the crossover (0.9 m/px) the 3D marker is 10 px.
     */
    const val MARKER_MAX_METERS = 9.0

    /**
     * Matches the top of the spark in BOXES: 0.55 + 0.16 / 2 = 0.63.
     */
    const val MARKER_HEIGHT_METERS = 0.63

    /**
     * Must stay below MARKER_SPRITE_BELOW_ZOOM, since object properties initialise top to bottom
     * and an earlier position would read 0.0. At 52.23° latitude the zoom-0 scale is about 47,940
     * m/px, so 0.9 m/px falls at zoom log2(53,268) ≈ 15.70.
     */
    val PAD_CROSSOVER_ZOOM = MARKER_SPRITE_BELOW_ZOOM

    /**
     * Pad dome height (m) at [radius] from the centre: a spherical cap, highest at the centre and
     * 0 at the pad's edge.
     */
    fun padDomeHeight(radius: Double): Double {
        // Clamped so points past the 0.5 m edge stay at height 0. The two literals below fit only
        // a 0.5 m radius with a 0.165 m rise (0.33 × 0.5), so changing PAD_DIAMETER_METERS or
        // PAD_DOME_HEIGHT_FRACTION needs new literals.
        val r = min(radius, PAD_DIAMETER_METERS / 2)
        // Sphere radius² and centre depth of the cap rising 0.165 m over the 0.5 m pad radius.
        return sqrt(max(0.0, 0.705727278466483 - r * r)) - 0.6750757575757576
    }

    /**
     * At night the ring uses the light rim colour instead of the dark rail colour.
     */
    fun padRingColor(night: Boolean): String = if (night) COLOR_RIM else COLOR_PAD_RING

    /** Interleaved triangle list `[px,py,pz, r,g,b]` for the domed pad with its outer ring. */
    fun padVertices(
        fillHex: String = COLOR_CRATE,
        ringHex: String = COLOR_PAD_RING,
    ): FloatArray {
        val padR = PAD_DIAMETER_METERS / 2
        val domeR = padR * (1 - PAD_RING_FRACTION)
        // Each segment emits 1 centre triangle, 2 per inner ring boundary and 2 for the outer
        // ring, which is 2 × domeRings + 1 = 7. PAD_TRIANGLES_PER_SEGMENT must change with this.
        val domeRings = 3
        // Tints from the centre outwards: lit toward the middle, darkened at the dome's edge.
        val tints =
            List(domeRings + 1) { ring ->
                if (ring == domeRings) {
                    hexToRgb(darken(fillHex, PAD_DOME_EDGE_DARKEN))
                } else {
                    // Ring 0 is lightened by 0.42, ring 1 by 0.28 and ring 2 by 0.14. The dome
                    // edge (ring 3) is darkened by 0.16 instead.
                    hexToRgb(lighten(fillHex, (1.0 - ring.toDouble() / domeRings) * PAD_DOME_LIGHT_GAIN))
                }
            }
        val ringHi = hexToRgb(ringHex)
        val ringLo = hexToRgb(darken(ringHex, PAD_RING_DARKEN))
        val vertices = ArrayList<Float>(PAD_SEGMENTS * PAD_VERTICES_PER_SEGMENT * 3)
        fun vertex(
            lift: Float,
            x: Double,
            z: Double,
            rgb: DoubleArray,
        ) {
            vertices.add(x.toFloat())
            // Each vertex takes the dome height at its own radius, so y goes from 0.06 + 0.165 =
            // 0.225 m at the centre to 0.06 + 0.074 at domeR (0.38 m) and 0.06 at the rim.
            vertices.add((lift + padDomeHeight(hypot(x, z))).toFloat())
            vertices.add(z.toFloat())
            vertices.add(rgb[0].toFloat())
            vertices.add(rgb[1].toFloat())
            vertices.add(rgb[2].toFloat())
        }
        for (i in 0 until PAD_SEGMENTS) {
            val t0 = i * 2 * PI / PAD_SEGMENTS
            val t1 = (i + 1) * 2 * PI / PAD_SEGMENTS
            val c0 = cos(t0)
            val s0 = sin(t0)
            val c1 = cos(t1)
            val s1 = sin(t1)
            val step = domeR / domeRings
            // Centre fan.
            vertex(PAD_LIFT_METERS, 0.0, 0.0, tints[0])
            vertex(PAD_LIFT_METERS, step * c0, step * s0, tints[1])
            vertex(PAD_LIFT_METERS, step * c1, step * s1, tints[1])
            // Dome rings, two triangles each.
            for (ring in 1 until domeRings) {
                val rIn = ring * domeR / domeRings
                val rOut = (ring + 1) * domeR / domeRings
                val tintIn = tints[ring]
                val tintOut = tints[ring + 1]
                vertex(PAD_LIFT_METERS, rOut * c0, rOut * s0, tintOut)
                vertex(PAD_LIFT_METERS, rIn * c0, rIn * s0, tintIn)
                vertex(PAD_LIFT_METERS, rIn * c1, rIn * s1, tintIn)
                vertex(PAD_LIFT_METERS, rOut * c0, rOut * s0, tintOut)
                vertex(PAD_LIFT_METERS, rIn * c1, rIn * s1, tintIn)
                vertex(PAD_LIFT_METERS, rOut * c1, rOut * s1, tintOut)
            }
            // Outer ring: lighter inner edge, darker outer edge.
            vertex(PAD_LIFT_METERS, padR * c0, padR * s0, ringLo)
            // The ring fades from ringHi at the dome edge (0.38 m) to ringLo at the pad edge (0.5
            // m).
            vertex(PAD_LIFT_METERS, domeR * c0, domeR * s0, ringHi)
            vertex(PAD_LIFT_METERS, domeR * c1, domeR * s1, ringHi)
            vertex(PAD_LIFT_METERS, padR * c0, padR * s0, ringLo)
            vertex(PAD_LIFT_METERS, domeR * c1, domeR * s1, ringHi)
            vertex(PAD_LIFT_METERS, padR * c1, padR * s1, ringLo)
        }
        // 24 segments × 21 vertices × 6 floats gives 3,024 floats.
        return vertices.toFloatArray()
    }

    /** Highest point of the geometry (metres). */
    fun heightMeters(boxes: List<Box> = BOXES): Double = boxes.maxOfOrNull { it.cy + it.sy / 2 } ?: 0.0

    /** Widest box side (metres) — feeds the ground shadow's size. */
    fun footprintMeters(boxes: List<Box> = BOXES): Double = boxes.maxOfOrNull { max(it.sx, it.sz) } ?: 0.0

    /** Flat-shaded interleaved vertices `[px,py,pz, r,g,b]`, two tris per face. */
    fun buildVertices(boxes: List<Box> = BOXES): FloatArray {
        // 6 faces × 2 triangles × 3 vertices × 6 floats gives 216 floats per box.
        val verts = FloatArray(boxes.size * 36 * 6)
        var i = 0
        for (b in boxes) {
            val hx = b.sx / 2
            val hy = b.sy / 2
            val hz = b.sz / 2
            val base = hexToRgb(b.colorHex)
            val top = hexToRgb(lighten(b.colorHex, 0.18))
            val side = doubleArrayOf(base[0] * 0.82, base[1] * 0.82, base[2] * 0.82)
            val bottom = doubleArrayOf(base[0] * 0.70, base[1] * 0.70, base[2] * 0.70)
            // Face order is +Z, −Z, +X, −X, +Y, −Y. The north face keeps the base colour, the
            // other sides take 0.82 of it, the top is lightened by 0.18 and the bottom takes 0.70.
            val faces =
                listOf(
                    arrayOf(
                        doubleArrayOf(-hx, -hy, hz),
                        doubleArrayOf(hx, -hy, hz),
                        doubleArrayOf(hx, hy, hz),
                        doubleArrayOf(-hx, hy, hz),
                    ) to base,
                    arrayOf(
                        doubleArrayOf(hx, -hy, -hz),
                        doubleArrayOf(-hx, -hy, -hz),
                        doubleArrayOf(-hx, hy, -hz),
                        doubleArrayOf(hx, hy, -hz),
                    ) to side,
                    arrayOf(
                        doubleArrayOf(hx, -hy, hz),
                        doubleArrayOf(hx, -hy, -hz),
                        doubleArrayOf(hx, hy, -hz),
                        doubleArrayOf(hx, hy, hz),
                    ) to side,
                    arrayOf(
                        doubleArrayOf(-hx, -hy, -hz),
                        doubleArrayOf(-hx, -hy, hz),
                        doubleArrayOf(-hx, hy, hz),
                        doubleArrayOf(-hx, hy, -hz),
                    ) to side,
                    arrayOf(
                        doubleArrayOf(-hx, hy, hz),
                        doubleArrayOf(hx, hy, hz),
                        doubleArrayOf(hx, hy, -hz),
                        doubleArrayOf(-hx, hy, -hz),
                    ) to top,
                    arrayOf(
                        doubleArrayOf(-hx, -hy, -hz),
                        doubleArrayOf(hx, -hy, -hz),
                        doubleArrayOf(hx, -hy, hz),
                        doubleArrayOf(-hx, -hy, hz),
                    ) to bottom,
                )
            // Each quad is split along its 0–2 diagonal.
            val tris = listOf(intArrayOf(0, 1, 2), intArrayOf(0, 2, 3))
            for ((corner, color) in faces) {
                for (ti in tris) {
                    for (ci in ti) {
                        verts[i++] = (b.cx + corner[ci][0]).toFloat()
                        verts[i++] = (b.cy + corner[ci][1]).toFloat()
                        verts[i++] = (b.cz + corner[ci][2]).toFloat()
                        verts[i++] = color[0].toFloat()
                        verts[i++] = color[1].toFloat()
                        verts[i++] = color[2].toFloat()
                    }
                }
            }
        }
        return verts
    }

    /** `#RRGGBB` → normalised `[r,g,b]` in 0..1. */
    fun hexToRgb(hex: String): DoubleArray {
        // Expects six hex digits. Non-hex text throws NumberFormatException.
        val n = hex.removePrefix("#").toInt(16)
        return doubleArrayOf(
            ((n shr 16) and 0xFF) / 255.0,
            ((n shr 8) and 0xFF) / 255.0,
            (n and 0xFF) / 255.0,
        )
    }

    /** Brighten a hex colour toward white by [amount] (0..1) — the sunlit top face. */
    fun lighten(
        hex: String,
        amount: Double,
    ): String {
        val c = hexToRgb(hex)
        val rgb =
            c
                .map { v ->
                    ((v + (1 - v) * amount).coerceIn(0.0, 1.0) * 255)
                        .toInt()
                        .coerceIn(0, 255)
                }.toIntArray()
        // Channels are truncated, not rounded. For example, 0x80 lightened by 0.5 gives 0xBF.
        return "#%02X%02X%02X".format(rgb[0], rgb[1], rgb[2])
    }

    /** Darken a hex colour toward black by [amount] (0..1). */
    fun darken(hex: String, amount: Double): String {
        val c = hexToRgb(hex)
        val a = amount.coerceIn(0.0, 1.0)
        // An amount outside 0..1 is clamped. For example, 0xFF darkened by 0.28 gives 255 × 0.72 =
        // 183.6, truncated to 0xB7.
        val rgb = c.map { v -> (v * (1 - a) * 255).toInt().coerceIn(0, 255) }.toIntArray()
        return "#%02X%02X%02X".format(rgb[0], rgb[1], rgb[2])
    }

    /** Mercator meters-per-pixel at [latitudeDeg] for a Web-Mercator [zoom] with 512 px tiles. */
    fun metersPerPixel(
        zoom: Double,
        latitudeDeg: Double,
    ): Double = cos(Math.toRadians(latitudeDeg)) * 2.0 * PI * 6_378_137.0 / (2.0.pow(zoom) * 512.0)

    /**
     * Marker on-screen height in CSS px at [zoom]: at most [MARKER_PIXELS], and never more than
     * [MARKER_MAX_METERS] of world.
     */
    fun marker3dPixels(
        zoom: Double,
        latitudeDeg: Double,
    ): Double = min(MARKER_PIXELS, MARKER_MAX_METERS / metersPerPixel(zoom, latitudeDeg))

    /** True when the find renders as a flat billboard sprite (not a 3D pad). */
    fun markerUsesSprite(
        zoom: Double,
        @Suppress("UNUSED_PARAMETER") latitudeDeg: Double,
    ): Boolean = zoom < PAD_CROSSOVER_ZOOM

    /** Invert [metersPerPixel]. */
    fun zoomForMetersPerPixel(
        metersPerPixel: Double,
        latitudeDeg: Double,
    ): Double = log2(cos(Math.toRadians(latitudeDeg)) * 2.0 * PI * 6_378_137.0 / (metersPerPixel * 512.0))

    /** On-screen height in CSS px of a find at ([zoom], [latitudeDeg]). */
    fun markerScreenPixels(
        zoom: Double,
        latitudeDeg: Double,
    ): Double = if (markerUsesSprite(zoom, latitudeDeg)) padPixels(zoom) else marker3dPixels(zoom, latitudeDeg)

    /**
     * Sprite-mode on-screen height in CSS px: [MARKER_SPRITE_FAR_PIXELS] at [MARKER_PAD_SHRINK_ZOOM]
     * and below, ramping up to [MARKER_SPRITE_PIXELS] at [MARKER_SPRITE_BELOW_ZOOM].
     */
    fun padPixels(zoom: Double): Double =
        padPixelsRamp(
            zoom = zoom,
            nearPx = MARKER_SPRITE_PIXELS,
            farPx = MARKER_SPRITE_FAR_PIXELS,
            nearZoom = MARKER_SPRITE_BELOW_ZOOM,
            shrinkZoom = MARKER_PAD_SHRINK_ZOOM,
        )

    /** Linear ramp from [farPx] at [shrinkZoom] to [nearPx] at [nearZoom], clamped at both ends. */
    fun padPixelsRamp(
        zoom: Double,
        nearPx: Double,
        farPx: Double,
        nearZoom: Double,
        shrinkZoom: Double,
    ): Double =
        when {
            // The near check runs first, so if nearZoom <= shrinkZoom the result is nearPx and the
            // division below never sees a zero span. With the defaults, zoom 14.35 gives 20 px.
            zoom >= nearZoom -> nearPx
            zoom <= shrinkZoom -> farPx
            else -> farPx + ((zoom - shrinkZoom) / (nearZoom - shrinkZoom)) * (nearPx - farPx)
        }

    /** True when the 3D marker is drawn at [MARKER_CLOSE_PIXELS] or larger. */
    fun markerIsClose(zoom: Double, latitudeDeg: Double): Boolean =
        !markerUsesSprite(zoom, latitudeDeg) &&
            marker3dPixels(zoom, latitudeDeg) >= MARKER_CLOSE_PIXELS

    /** World height (metres) of the 3D marker; 0 in sprite mode. */
    fun markerWorldHeightMeters(zoom: Double, latitudeDeg: Double): Double =
        if (markerUsesSprite(zoom, latitudeDeg)) {
            // A sprite has no world height, so markerScaleFactor and markerTopMeters are 0 here
            // too.
            0.0
        } else {
            // Equals min(30 × m/px, 9), so the world height never exceeds 9 m. For example, 0.2
            // m/px gives 6 m, which is a scale factor of about 9.5.
            marker3dPixels(zoom, latitudeDeg) * metersPerPixel(zoom, latitudeDeg)
        }

    /** Scale multiplier for the baked [MARKER_HEIGHT_METERS]-tall geometry. */
    fun markerScaleFactor(zoom: Double, latitudeDeg: Double): Double =
        markerWorldHeightMeters(zoom, latitudeDeg) / MARKER_HEIGHT_METERS

    /** Marker CSS px at [zoom]; same as [markerScreenPixels]. */
    fun markerPixelsAtZoom(zoom: Double, latitudeDeg: Double): Double = markerScreenPixels(zoom, latitudeDeg)

    /** On-screen height in CSS px of [boxes], relative to the baked [MARKER_HEIGHT_METERS]. */
    fun markerScreenPixels(
        boxes: List<Box>,
        zoom: Double,
        latitudeDeg: Double,
    ): Double =
        if (markerUsesSprite(zoom, latitudeDeg)) {
            padPixels(zoom)
        } else {
            // BOXES and BOXES_FOCUSED scale by 1.0, BOXES_DONE by 0.44 / 0.63 ≈ 0.70 and
            // BOXES_FADED by 0.242 / 0.63 ≈ 0.38. An empty list scales by 0.
            val scale = heightMeters(boxes) / MARKER_HEIGHT_METERS
            markerPixelsAtZoom(zoom, latitudeDeg) * scale
        }

    fun markerTopMeters(boxes: List<Box>, zoom: Double, latitudeDeg: Double): Double =
        heightMeters(boxes) * markerScaleFactor(zoom, latitudeDeg)
}
