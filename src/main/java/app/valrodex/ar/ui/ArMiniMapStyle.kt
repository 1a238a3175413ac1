/*
 * Sizes, colors, layer ids and accessibility labels for the compass mini-map, plus the pure math
 * behind it. Zoom starts from zoomForRadius and is shifted by user steps through zoomForSteps.
 * Screen positions come from markerOffsetPx: metersPerPixel at the camera latitude gives a flat
 * east/north offset, and rotateOffsetPx turns it by the bearing. targetAt and playerAt add those
 * offsets to the view centre to hit-test taps. advanceCourse builds a CourseTrack from successive
 * fixes, which courseUpBearing can turn into a heading-up bearing.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.valrodex.ar.ArMarkerRequest
import app.valrodex.ar.compass.ArCompassMath
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin

/**
 * Matematyka i logika mini-mapy na ekranie kompasu oraz jej wymiary, kolory i napisy.
 */
object ArMiniMapStyle {
    val Inset = 12.dp
    val Corner = 16.dp
    val MinWidth = 172.dp
    val MinHeight = 128.dp
    val MaxHeight = 220.dp
    /**
     * heightForWidth scales width by this ratio and clamps the result. For example, 300 dp gives
     * 135 dp, while 200 dp gives 90 dp and is raised to MinHeight 128 dp.
     */
    const val HeightRatio = 0.45f
    const val SurfaceAlpha = 0.30f
    val PlayerAnchorSize = 44.dp

    // -- Placement --

    val BottomOffset = 51.dp

    // -- Kolory markerów --

    fun hex(argb: Int): String = "#%06X".format(argb and 0xFFFFFF)

    /**
     * These are custom getters, so IconTileStyle is read on every access rather than once when the
     * object initialises.
     */
    val findArgb: Int get() = IconTileStyle.TargetGoldArgb
    val routeArgb: Int get() = IconTileStyle.PaletteAccentArgb
    const val DoneArgb = 0xFF9CA3AF.toInt()
    const val MarkerStrokeArgb = 0xFFFFFFFF.toInt()

    const val MarkerRadiusPx = 7.0
    const val MarkerStrokePx = 1.8
    const val DoneMarkerRadiusPx = 4.0

    const val MarkerGlowRadiusPx = 18.0
    const val MarkerGlowBlur = 0.85
    const val MarkerGlowOpacity = 0.6

    val TargetRingRadius = 9.dp
    val TargetRingStroke = 2.dp
    val TapRadius = 22.dp
    const val DoneGlowOpacity = 0.3

    val ButtonSize = 32.dp
    val ButtonTouch = 48.dp
    val ButtonGlyph = 18.dp
    val ButtonInset = 6.dp
    val ButtonGap = 0.dp

    val HandleWidth = 92.dp
    val HandleHeight = 34.dp
    val HandleTouchHeight = 48.dp

    // -- Identyfikatory warstw i źródeł mapy --

    const val RouteLayerId = "ar-minimap-route"
    const val RouteGlowLayerId = "ar-minimap-route-glow"
    const val FindLayerId = "ar-minimap-find"
    const val FindGlowLayerId = "ar-minimap-find-glow"
    const val DoneLayerId = "ar-minimap-done"
    const val DoneGlowLayerId = "ar-minimap-done-glow"
    const val PlayerPuckLayerId = "ar-minimap-player-puck"
    const val MarkersSourceId = "ar-minimap-markers"
    /**
     * metersPerPixel divides by this ratio and zoomForRadius multiplies by it, so the two
     * functions stay inverse only while both use the same value.
     */
    const val MapPixelRatio = 2f

    // -- Przejścia animacji --

    const val ReturnAnimationMs = 400L
    /**
     * RecenterThresholdM is the distance at which showRecenter starts offering the return button.
     * CourseMinNetM and CourseSmoothFactor are the defaults used by advanceCourse.
     */
    const val MoveThresholdM = 5.0
    const val CourseMinNetM = 4.0
    const val CourseSmoothFactor = 0.5
    const val BearingWriteEpsilonDeg = 1.0
    const val RecenterThresholdM = 50.0

    // -- Napisy semantyczne (TalkBack) --

    const val TextExpand = "Mapa"
    const val DescriptionExpand = "Rozwiń mini-mapę"
    const val DescriptionCollapse = "Zwiń mini-mapę"
    const val DescriptionRecenter = "Wróć do mojej pozycji"
    const val DescriptionZoomIn = "Przybliż mapę"
    const val DescriptionZoomOut = "Oddal mapę"
    const val DescriptionTarget = "Cel, do którego prowadzi pikanie"
    const val DescriptionPlayer = "Twoja pozycja"

    // -- Licencja / atrybucja --

    val LicenseInset = 12.dp
    val LicenseLogoStart = 4.dp
    val LicenseLogoWidth = 85.dp
    val LicenseGap = 7.dp
    val LicenseStrip = 34.dp
    /**
     * Attribution text starts right after the logo and gap: 4 + 85 + 7 = 96 dp.
     */
    val LicenseAttributionStart: Dp get() = LicenseLogoStart + LicenseLogoWidth + LicenseGap

    // -- Zoom / projekcja --

    const val EquatorMetersPerPixel512 = 78_271.5169
    const val MetersPerDegreeLat = 111_320.0
    const val ZoomStep = 0.5
    const val MinZoom = 12.0
    const val MaxZoom = 17.5
    const val RadiusToWidth = 2.2
    const val TargetRingGrowth = 0.6f
    const val RingIdleAlpha = 0.45f
    /**
     * These are the values passed as direction to stepsAfter and zoomAtLimit; each one moves the
     * zoom by one ZoomStep.
     */
    const val ZoomIn = 1
    const val ZoomOut = -1

    fun heightForWidth(width: Dp): Dp =
        (width * HeightRatio).coerceIn(MinHeight, MaxHeight)

    /**
     * clip comes before background, so the translucent fill is drawn inside the rounded shape.
     */
    fun mapSurface(modifier: Modifier): Modifier =
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corner))
            .background(Color.Black.copy(alpha = SurfaceAlpha))

    /**
     * Scale shrinks with cos(latitude) and halves with each zoom level. For example, latitude 0 at
     * zoom 16 gives 78271.5169 / 65536 / 2 ≈ 0.597 m per pixel.
     */
    fun metersPerPixel(latDeg: Double, zoom: Double): Double =
        EquatorMetersPerPixel512 * cos(Math.toRadians(latDeg)) /
            2.0.pow(zoom) / MapPixelRatio

    /**
     * Picks the zoom at which widthPx covers 2.2 radii. For example, a 100 m radius, 600 px width
     * and latitude 0 give a wanted value of (100·2.2/600)·2 ≈ 0.733, then log2(78271.5 / 0.733) ≈
     * 16.70. metersPerPixel at that zoom is 0.367, so the width spans 220 m.
     */
    fun zoomForRadius(radiusM: Double, widthPx: Double, latDeg: Double): Double {
        // A width of zero or less, or a NaN latitude, falls back to the widest allowed view. A
        // radius under 1 m or a non-finite radius is treated as 1 m.
        if (widthPx <= 0.0 || latDeg.isNaN()) return MinZoom
        // Promień zasięgu -> wymagana liczba metrów na piksel -> zoom.
        val radius = if (radiusM.isFinite() && radiusM > 1.0) radiusM else 1.0
        val wantedMetersPerPixel = (radius * RadiusToWidth / widthPx) * MapPixelRatio
        val wanted =
            log2(cos(Math.toRadians(latDeg)) * EquatorMetersPerPixel512 / wantedMetersPerPixel)
        // cos can reach zero near the poles, which makes log2 infinite; that case and NaN also
        // fall back to MinZoom.
        return wanted.takeIf { !it.isNaN() && !it.isInfinite() }
            ?.coerceIn(MinZoom, MaxZoom)
            ?: MinZoom
    }

    // -- Kroki przybliżenia --

    fun zoomForSteps(baseZoom: Double, steps: Int): Double =
        (baseZoom + steps * ZoomStep).coerceIn(MinZoom, MaxZoom)

    /**
     * Returns how many steps are really in effect after clamping. For example, with base 17.0 and
     * 1 step, going +1 asks for 18.0, which clamps to 17.5 and rounds back to 1 step.
     */
    fun stepsAfter(baseZoom: Double, steps: Int, direction: Int): Int {
        val next = zoomForSteps(baseZoom, steps + direction)
        return Math.round((next - baseZoom) / ZoomStep).toInt()
    }

    /**
     * The limit is reached when one more step in that direction leaves the effective count
     * unchanged, as in the 17.0 example of stepsAfter.
     */
    fun zoomAtLimit(baseZoom: Double, steps: Int, direction: Int): Boolean =
        stepsAfter(baseZoom, steps, direction) == steps

    // -- Offsety na ekranie --

    fun markerOffsetPx(
        cameraLat: Double,
        cameraLng: Double,
        markerLat: Double,
        markerLng: Double,
        zoom: Double,
        bearingDeg: Double = 0.0,
    ): Pair<Float, Float>? {
        // Uses a flat approximation around the camera: east becomes +x and north becomes −y,
        // because screen y grows downward. For example, at latitude 0 and zoom 16, a marker 0.001°
        // north is 111.32 m away and lands about 186 px up.
        if (!cameraLat.isFinite() || !cameraLng.isFinite() ||
            !markerLat.isFinite() || !markerLng.isFinite()
        ) {
            return null
        }
        val metersPerPixel = metersPerPixel(cameraLat, zoom)
        // Latitudes at or beyond ±90° give a scale of zero or less, so no offset is produced.
        if (!metersPerPixel.isFinite() || metersPerPixel <= 0.0) return null
        val unrotatedEast =
            ((markerLng - cameraLng) * MetersPerDegreeLat * cos(Math.toRadians(cameraLat))) /
                metersPerPixel
        val unrotatedDown =
            (-((markerLat - cameraLat) * MetersPerDegreeLat)) / metersPerPixel
        return rotateOffsetPx(
            x = unrotatedEast.toFloat(),
            y = unrotatedDown.toFloat(),
            bearingDeg = bearingDeg,
        )
    }

    fun rotateOffsetPx(
        x: Float,
        y: Float,
        bearingDeg: Double,
    ): Pair<Float, Float> {
        // A zero bearing or any non-finite input returns the offset unrotated.
        if (!x.isFinite() || !y.isFinite() ||
            !bearingDeg.isFinite() || bearingDeg == 0.0
        ) {
            return x to y
        }
        val radians = Math.toRadians(bearingDeg)
        val cosine = cos(radians)
        val sine = sin(radians)
        // Rotates by minus the bearing so the bearing direction points up. For example, with
        // bearing 90°, a point 100 px east maps to (0, −100), straight up.
        val rotatedX = x * cosine + y * sine
        val rotatedY = -x * sine + y * cosine
        return rotatedX.toFloat() to rotatedY.toFloat()
    }

    /**
     * Without a course the map stays north-up (0°); a non-finite normalized value also falls back
     * to 0.
     */
    fun courseUpBearing(courseDeg: Double?): Double {
        if (courseDeg == null) return 0.0
        return ArCompassMath.normalizeDeg(courseDeg).takeIf(Double::isFinite) ?: 0.0
    }

    fun bearingChanged(
        currentDeg: Double,
        targetDeg: Double,
    ): Boolean {
        // Small heading jitter of 1° or less is not reported; a non-finite delta always counts as
        // a change.
        val delta = ArCompassMath.shortestDeltaDeg(currentDeg, targetDeg)
        return !delta.isFinite() || abs(delta) > BearingWriteEpsilonDeg
    }

    /** Środek kamery mini-mapy. */
    data class CameraCenter(
        val lat: Double,
        val lng: Double,
    )

    /** Ostatnia pozycja i wygładzony kurs ruchu (null, dopóki nie ma przesunięcia). */
    data class CourseTrack(
        val lat: Double,
        val lng: Double,
        val courseDeg: Double?,
    )

    /**
     * Azymut (0-360°) z przesunięcia na północ i wschód w metrach.
     */
    fun bearingOf(northM: Double, eastM: Double): Double {
        /**
         * atan2(east, north) measures clockwise from north. For example, east −1 and north 0 give
         * −90°, which is shifted to 270°; zero movement yields 0°.
         */
        val raw = Math.toDegrees(atan2(eastM, northM))
        return if (!raw.isFinite()) 0.0 else (raw % 360.0 + 360.0) % 360.0
    }

    /**
     * The first valid fix starts a track with no course. Later fixes are accepted only once the
     * net distance from the stored point reaches the limit. Because that point is kept, small
     * steps add up until they pass the limit.
     */
    fun advanceCourse(
        track: CourseTrack?,
        lat: Double,
        lng: Double,
        minNetM: Double = CourseMinNetM,
    ): CourseTrack? {
        // Invalid coordinates leave the track unchanged, null included.
        if (!lat.isFinite() || !lng.isFinite()) return track
        if (track == null) return CourseTrack(lat, lng, null)
        val dN = (lat - track.lat) * MetersPerDegreeLat
        val dE = (lng - track.lng) * MetersPerDegreeLat * cos(Math.toRadians(lat))
        val limit = if (minNetM.isFinite() && minNetM > 0.0) minNetM else CourseMinNetM
        // For example, from latitude 0, a move to 0.00003° is about 3.3 m and is ignored. A move
        // to 0.00004° is about 4.5 m and is accepted with bearing 0°.
        if (hypot(dN, dE) < limit) return track
        val bearing = bearingOf(dN, dE)
        // The first accepted bearing is used as is; later ones are blended toward the previous
        // course with factor 0.5.
        val smoothed = track.courseDeg
            ?.let { ArCompassMath.smoothDeg(it, bearing, CourseSmoothFactor) }
            ?: bearing
        return CourseTrack(lat, lng, smoothed)
    }

    /** Odległość środka kamery od gracza w metrach. Null = brak poprawnych współrzędnych. */
    fun distanceFromPlayerM(
        cameraLat: Double,
        cameraLng: Double,
        playerLat: Double,
        playerLng: Double,
    ): Double? {
        if (!cameraLat.isFinite() || !cameraLng.isFinite() ||
            !playerLat.isFinite() || !playerLng.isFinite()
        ) {
            return null
        }
        // Uses the same flat approximation as markerOffsetPx, scaling east–west by the camera
        // latitude.
        val dN = (cameraLat - playerLat) * MetersPerDegreeLat
        val dE = (cameraLng - playerLng) * MetersPerDegreeLat * cos(Math.toRadians(cameraLat))
        return hypot(dN, dE)
    }

    /** Przycisk powrotu tylko gdy śledzenie jest wyłączone, a kamera jest co najmniej [RecenterThresholdM] od gracza. */
    fun showRecenter(following: Boolean, distanceM: Double?): Boolean =
        !following && distanceM != null && distanceM.isFinite() && distanceM >= RecenterThresholdM

    /**
     * Any pan stops following.
     */
    fun followAfterPan(): Boolean = false

    /**
     * Tapping the player turns following on; any other tap keeps the current state.
     */
    fun followAfterTap(following: Boolean, onPlayer: Boolean): Boolean = onPlayer || following

    fun playerOffsetPx(
        cameraLat: Double,
        cameraLng: Double,
        playerLat: Double,
        playerLng: Double,
        zoom: Double,
        bearingDeg: Double = 0.0,
    ): Pair<Float, Float>? =
        markerOffsetPx(cameraLat, cameraLng, playerLat, playerLng, zoom, bearingDeg)

    // -- Markery (render) + hit-test --

    /** Cel na mini-mapie: id markera i jego współrzędne. */
    data class MiniMapTarget(
        val id: String,
        val lat: Double,
        val lng: Double,
    )

    /**
     * Markers with a non-finite latitude or longitude are dropped; the rest keep their order.
     */
    fun targets(markers: List<ArMarkerRequest>): List<MiniMapTarget> =
        markers.mapNotNull { it.takeIf { m -> m.lat.isFinite() && m.lng.isFinite() }?.let {
            MiniMapTarget(it.id, it.lat, it.lng)
        } }

    /** Id najbliższego markera w polu trafienia wokół punktu tapu; null gdy poza markerem. */
    fun targetAt(
        tapX: Float,
        tapY: Float,
        widthPx: Double,
        heightPx: Double,
        cameraLat: Double,
        cameraLng: Double,
        zoom: Double,
        targets: List<MiniMapTarget>,
        tapRadiusPx: Float,
        bearingDeg: Double = 0.0,
    ): String? {
        // Offsets are relative to the map centre, so half the width and height are added before
        // comparing with the tap point.
        val cx = widthPx / 2.0
        val cy = heightPx / 2.0
        return targets.asSequence()
            .mapNotNull { t ->
                val (dx, dy) =
                    markerOffsetPx(cameraLat, cameraLng, t.lat, t.lng, zoom, bearingDeg)
                        ?: return@mapNotNull null
                // For example, on a 400×300 view, a marker offset (10, −20) sits at (210, 130). A
                // tap at (215, 128) is 5.4 px away and hits when the radius is 22 px.
                val d = hypot(cx + dx - tapX, cy + dy - tapY)
                // When several markers fall inside the radius, the closest one wins; on equal
                // distance, minByOrNull keeps the first in list order.
                if (d <= tapRadiusPx) t.id to d else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    fun playerAt(
        tapX: Float,
        tapY: Float,
        widthPx: Double,
        heightPx: Double,
        cameraLat: Double,
        cameraLng: Double,
        playerLat: Double,
        playerLng: Double,
        zoom: Double,
        radiusPx: Float,
        bearingDeg: Double = 0.0,
    ): Boolean {
        // Invalid coordinates or an invalid scale give no offset, so the tap never counts as a hit
        // on the player.
        val (dx, dy) =
            playerOffsetPx(cameraLat, cameraLng, playerLat, playerLng, zoom, bearingDeg)
                ?: return false
        return hypot(widthPx / 2.0 + dx - tapX, heightPx / 2.0 + dy - tapY) <= radiusPx
    }

    // -- Wybór celu --

    fun nextTarget(currentTargetId: String?, clickedId: String): String? =
        if (clickedId == currentTargetId) null else clickedId

    /**
     * A manual choice overrides the guided target; the guided one applies only when no manual
     * choice is set.
     */
    fun effectiveTargetId(manualTargetId: String?, guidedTargetId: String?): String? =
        manualTargetId ?: guidedTargetId

    // -- Dystans sygnału --

    /**
     * W trybie ręcznym dystans ograniczony do 100 m, niepoprawny daje null; w innym przypadku bez zmian.
     */
    fun signalDistanceM(realMeters: Double?, manual: Boolean): Double? =
        if (manual) realMeters?.takeIf(Double::isFinite)?.coerceAtMost(100.0) else realMeters

    // -- Puls strefy --

    fun ringPulse(level: Float): Float = (level / 0.7f).coerceIn(0f, 1f)

    /**
     * Growth is capped at 60%, so a 20 px base ranges from 20 px when idle to 32 px at full pulse.
     */
    fun ringRadiusPx(pulse: Float, basePx: Float): Float =
        basePx * (1f + pulse.coerceIn(0f, 1f) * TargetRingGrowth)

    /**
     * Alpha runs from 0.45 at rest up to 1.0 at full pulse.
     */
    fun ringAlpha(pulse: Float): Float = 0.45f + pulse.coerceIn(0f, 1f) * 0.55f

    /**
     * Keeps the ring centre at least marginPx from every edge.
     */
    fun clampRingCenterPx(
        x: Float,
        y: Float,
        widthPx: Double,
        heightPx: Double,
        marginPx: Float,
    ): Pair<Float, Float> {
        val maxX = widthPx - marginPx.toDouble()
        val maxY = heightPx - marginPx.toDouble()
        // If the view is narrower than twice the margin, min and max swap the bounds so coerceIn
        // never gets an empty range. For example, width 30 with margin 20 gives the range [10,
        // 20].
        return x.coerceIn(minOf(marginPx.toDouble(), maxX).toFloat(), maxOf(marginPx.toDouble(), maxX).toFloat()) to
            y.coerceIn(minOf(marginPx.toDouble(), maxY).toFloat(), maxOf(marginPx.toDouble(), maxY).toFloat())
    }

    // -- Kolor markera --

    fun markerColorArgb(variant: String): Int = when (variant) {
        "find" -> findArgb
        "find_done", "route_done", "route_stop" -> DoneArgb
        "route_first", "route_start", "route_next" -> routeArgb
        else -> routeArgb
    }

    /**
     * A missing variant is treated as "find" and gets the find color.
     */
    fun beamColorArgb(variant: String?): Int = markerColorArgb(variant ?: "find")

    /**
     * Sorts variants into three kinds; unknown variants fall into "route", matching the fallback
     * of markerColorArgb.
     */
    fun markerKind(variant: String): String = when (variant) {
        "find" -> "find"
        "find_done", "route_done", "route_stop" -> "done"
        else -> "route"
    }
}
