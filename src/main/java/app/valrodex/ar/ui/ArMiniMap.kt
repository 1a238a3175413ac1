/*
 * Shows a map panel for the AR view that the user can collapse and expand. When collapsed it shows
 * only a clickable handle. When expanded it shows a Mapbox Standard map under a transparent tap
 * layer, with overlays for the player anchor and the target ring, zoom buttons and a recenter
 * button. While followPlayer is true, two LaunchedEffects move the camera from the player
 * coordinates, the zoom step count and the bearing. Taps are turned into screen geometry through a
 * shared lambda that reads the current camera centre. All pixel maths and styling values come from
 * ArMiniMapStyle.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import app.valrodex.ar.ArMarkerRequest
import app.valrodex.ar.R
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.puck3d.CharacterPucksLayer

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.extension.compose.ComposeMapInitOptions
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.rememberMapState
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.style.BooleanValue
import com.mapbox.maps.extension.compose.style.projection.generated.Projection
import com.mapbox.maps.extension.compose.style.standard.LightPresetValue
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.extension.compose.style.standard.StandardStyleConfigurationState
import com.mapbox.maps.extension.compose.style.standard.rememberStandardStyleState
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

/** Gesty mini-mapy: tylko przesuwanie; zoom wylacznie przyciskami, bez obrotu i pochylenia. */
fun ArMiniMapStyle.gestures(): GesturesSettings = GesturesSettings {
    // Only scrolling stays on. Rotate and pitch are off, so orientation comes only from the
    // bearing and the zero pitch that the camera effects in ArMiniMap pass on every move. Every
    // zoom gesture is off, so zoom changes only through the zoomSteps buttons.
    scrollEnabled = true
    pinchToZoomEnabled = false
    doubleTapToZoomInEnabled = false
    doubleTouchToZoomOutEnabled = false
    quickZoomEnabled = false
    rotateEnabled = false
    pitchEnabled = false
    simultaneousRotateAndPinchToZoomEnabled = false
    pinchToZoomDecelerationEnabled = false
    rotateDecelerationEnabled = false
}

/** Punkt markera z wlasciwosciami "kind" i "name" dla warstw mini-mapy. */
fun ArMarkerRequest.toMiniMapFeature(): Feature =
    Feature.fromGeometry(
        Point.fromLngLat(lng, lat),
        JsonObject().apply {
            // The layers get the kind that ArMiniMapStyle.markerKind derives from the variant, not
            // the raw variant. The name is copied unchanged.
            addProperty("kind", ArMiniMapStyle.markerKind(variant))
            addProperty("name", name)
        },
    )

/**
 * Zwijana mini-mapa widoku AR: podklad Standard, nakladki Compose, przyciski zoomu i powrotu,
 * reczne przesuwanie i wybor celu. Obliczenia i styl zyja w [ArMiniMapStyle].
 */
@Composable
fun ArMiniMap(
    playerLat: Double,
    playerLng: Double,
    markers: List<ArMarkerRequest>,
    radiusM: Double,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    /** Id aktualnie namierzonego targetu; null gdy nikogo nie namierza. */
    targetId: String?,
    /** Wybor targetu z tapu (wynik [ArMiniMapStyle.nextTarget]). */
    onTargetPicked: (String?) -> Unit,
    /** 0..1, sila pulsu namierzenia. */
    pulseLevel: () -> Float,
    /** Kurs w stopniach albo null; wyznacza obrot mapy kursem do gory. */
    courseDeg: Double? = null,
    playerAppearance: CharacterAppearance? = null,
    walking: Boolean = false,
    modifier: Modifier = Modifier,
    /** Gdy false, tapy w mape sa ignorowane. */
    tapsEnabled: Boolean = true,
) {
    // The collapsed branch returns before any remember call. So zoomSteps, followPlayer and
    // courseSettled leave composition on collapse, and the next expand starts again at zero steps
    // with following on.
    if (!expanded) {
        MiniMapHandle(onClick = { onExpandedChange(true) }, modifier = modifier)
        return
    }

    val context = LocalContext.current
    val mapboxDensity = LocalDensity.current
    // One theme flag drives two things: the tile colours used by every button and the day or night
    // light preset chosen below.
    val darkIconTileTheme = isDarkIconTileTheme()
    val tile = IconTileStyle.colors(darkIconTileTheme)

    BoxWithConstraints(modifier = ArMiniMapStyle.mapSurface(modifier)) {
        // The height follows the available width. Both sizes are also turned into pixels with the
        // current density, because the tap and ring maths below works in pixels.
        val mapHeight = ArMiniMapStyle.heightForWidth(maxWidth)
        val widthPx = mapboxDensity.run { maxWidth.toPx() }.toDouble()
        val mapHeightPx = mapboxDensity.run { mapHeight.toPx() }.toDouble()

        // Reczny zoom tylko przyciskami; gesty zoomu mapy sa wylaczone w [gestures].
        var zoomSteps by remember { mutableIntStateOf(0) }
        // The base zoom is computed again on every composition from the radius, the width in
        // pixels and the latitude. The user's step count is then applied on top, so a radius
        // change moves the zoom while the user's steps are kept.
        val baseZoom = ArMiniMapStyle.zoomForRadius(radiusM, widthPx, playerLat.toDouble())
        val zoom = ArMiniMapStyle.zoomForSteps(baseZoom, zoomSteps)
        // While followPlayer is true, the camera effects keep the map on the player. courseSettled
        // stays false until the first flyTo has been issued, and this picks flyTo over easeTo.
        var followPlayer by remember { mutableStateOf(true) }
        var courseSettled by remember { mutableStateOf(false) }
        val bearing = ArMiniMapStyle.courseUpBearing(courseDeg)
        val mapState = rememberMapState()
        // Holds a CharacterPucksLayer or null, keyed on mapState, and is handed to
        // arMiniMapContent as selectedShapes.
        val shapes = remember(mapState) { mutableStateOf<CharacterPucksLayer?>(null) }

        // The settings object is built once and assigned on every composition. remember(mapState)
        // { mapState } just returns the same state.
        remember(mapState) { mapState }.gesturesState.gesturesSettings =
            remember { ArMiniMapStyle.gestures() }

        // A new configuration is built only when the theme flag flips. It sets the day or night
        // preset and turns 3D objects off.
        val standardStyleConfiguration = remember(darkIconTileTheme) {
            StandardStyleConfigurationState().apply {
                lightPreset = LightPresetValue(if (darkIconTileTheme) "night" else "day")
                show3dObjects = BooleanValue(false)
            }
        }
        // The init block runs once, so the configuration is handed over on every composition to
        // follow the theme.
        val standardStyleState = rememberStandardStyleState {
            projection = Projection.MERCATOR
        }.apply { configurationsState = standardStyleConfiguration }

        // This block only seeds the first camera when the viewport state is created. Later moves
        // come from the effects below.
        val mapViewportState = rememberMapViewportState {
            setCameraOptions {
                center(Point.fromLngLat(playerLng, playerLat))
                zoom(zoom)
                bearing(bearing)
                pitch(0.0)
            }
        }

        // The lambda reads cameraState when it is called, not when it is created, so taps and
        // overlays always see the current camera. It returns null until the map reports a camera.
        // Remembering it per viewport state keeps its identity stable as a key for onTap.
        val cameraCenter = remember(mapViewportState) {
            {
                mapViewportState.cameraState?.center?.let { center ->
                    ArMiniMapStyle.CameraCenter(center.latitude(), center.longitude())
                }
            }
        }

        // A change to any key cancels the running coroutine and starts it again. For example, at
        // start followPlayer is true and courseSettled is false, so this issues flyTo, waits a
        // frame and sets courseSettled. That change is itself a key, so the effect runs again and
        // this time takes the easeTo path.
        LaunchedEffect(playerLat, playerLng, radiusM, zoomSteps, followPlayer, bearing, courseSettled) {
            // When the user has left follow mode, player movement still restarts this effect but
            // it leaves the camera alone.
            if (!followPlayer) return@LaunchedEffect
            // Each pass waits one frame before it issues a camera command.
            withFrameNanos { }
            if (!courseSettled) {
                mapViewportState.flyTo(
                    cameraOptions {
                        center(Point.fromLngLat(playerLng, playerLat))
                        zoom(zoom)
                        bearing(bearing)
                        pitch(0.0)
                    }
                )
                withFrameNanos { }
                courseSettled = true
                return@LaunchedEffect
            }

            mapViewportState.easeTo(
                cameraOptions {
                    center(Point.fromLngLat(playerLng, playerLat))
                    zoom(zoom)
                    bearing(bearing)
                    pitch(0.0)
                }
            )
        }

        // This effect fires only when courseSettled changes to true, which in practice is the
        // first settle. The recenter button sets courseSettled to true when it is usually already
        // true. The move back then comes from followPlayer turning true and restarting the effect
        // above, which goes straight to easeTo.
        LaunchedEffect(courseSettled) {
            if (!courseSettled) return@LaunchedEffect
            mapViewportState.easeTo(
                cameraOptions {
                    center(Point.fromLngLat(playerLng, playerLat))
                    zoom(zoom)
                    bearing(bearing)
                    pitch(0.0)
                }
            )
        }

        // Reading targetId and bearing through updated state lets the tap lambda see their latest
        // values without being a key of the remember below. A turn of the course therefore does
        // not rebuild the lambda.
        val currentTargetId by rememberUpdatedState(targetId)
        val currentBearing by rememberUpdatedState(bearing)
        // The lambda is rebuilt when any geometry input or the callback changes. Other values it
        // captures stay as they were at the last rebuild.
        val onTap: (Offset) -> Unit = remember(
            cameraCenter,
            mapboxDensity,
            widthPx,
            mapHeightPx,
            playerLat,
            playerLng,
            zoom,
            markers,
            onTargetPicked,
        ) {
            { offset: Offset ->
                cameraCenter()?.let { center ->
                    val tapRadiusPx = mapboxDensity.run { ArMiniMapStyle.TapRadius.toPx() }
                    // The player is hit-tested first, so a tap where the player and a marker
                    // overlap counts as a player tap. That tap feeds the current followPlayer
                    // value through followAfterTap.
                    if (ArMiniMapStyle.playerAt(
                            offset.x, offset.y, widthPx, mapHeightPx, center.lat, center.lng,
                            playerLat, playerLng, zoom, tapRadiusPx, currentBearing
                        )
                    ) {
                        followPlayer = ArMiniMapStyle.followAfterTap(followPlayer, true)
                    } else {
                        // targetAt returns null when no marker is within the tap radius, and then
                        // nothing is reported. A hit is passed through nextTarget together with
                        // the current id. The result, which may be null, goes to onTargetPicked.
                        ArMiniMapStyle.targetAt(
                            offset.x, offset.y, widthPx, mapHeightPx, center.lat, center.lng, zoom,
                            ArMiniMapStyle.targets(markers), tapRadiusPx,
                            currentBearing
                        )?.let { picked ->
                            onTargetPicked(ArMiniMapStyle.nextTarget(currentTargetId, picked))
                        }
                    }
                }
            }
        }
        // pointerInput is not keyed on tapsEnabled, so the gesture loop reads the latest value
        // through this updated state.
        val currentTapsEnabled by rememberUpdatedState(tapsEnabled)

        // A transparent layer covers the whole area except the licence strip. Its gesture loop
        // restarts whenever markers, zoom, the player position or followPlayer change.
        Box(
            modifier = Modifier
                .matchParentSize()
                // Pasek licencji na dole zostaje wolny od tapow.
                .padding(bottom = ArMiniMapStyle.LicenseStrip)
                .pointerInput(
                    markers,
                    zoom,
                    playerLat,
                    playerLng,
                    followPlayer,
                ) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a down that something else has already
                        // consumed still start the loop.
                        awaitFirstDown(requireUnconsumed = false)
                        // waitForUpOrCancellation returns null when the gesture ends without a
                        // plain up. That null path is what switches following off.
                        val up = waitForUpOrCancellation()
                        if (up == null) {
                            // gest przerwany: mapa jest przesuwana recznie
                            followPlayer = false
                        } else if (currentTapsEnabled) {
                            onTap(up.position)
                        }
                    }
                }
        )

        // The map is sized to the full width and the computed height. The compass and scale-bar
        // slots get empty content, so neither is drawn.
        MapboxMap(
            modifier = Modifier
                .fillMaxWidth()
                .height(mapHeight),
            composeMapInitOptions = ComposeMapInitOptions(
                pixelRatio = 2f,
                textureView = true
            ),
            compass = { },
            scaleBar = { },
            // No content padding and bottom-start alignment, so the logo's position comes only
            // from LicenseLogoStart and LicenseInset.
            logo = {
                Logo(
                    modifier = Modifier.padding(
                        start = ArMiniMapStyle.LicenseLogoStart,
                        bottom = ArMiniMapStyle.LicenseInset,
                    ),
                    contentPadding = PaddingValues(0.dp),
                    alignment = Alignment.BottomStart,
                )
            },
            attribution = {
                Attribution(
                    modifier = Modifier.padding(
                        start = ArMiniMapStyle.LicenseAttributionStart,
                        bottom = ArMiniMapStyle.LicenseInset,
                    ),
                    contentPadding = PaddingValues(0.dp),
                    alignment = Alignment.BottomStart,
                )
            },
            mapViewportState = mapViewportState,
            mapState = mapState,
            style = {
                MapboxStandardStyle(standardStyleState = standardStyleState)
            },
        ) {
            // Markers and the player character are drawn inside the map with the same bearing the
            // camera uses.
            arMiniMapContent(
                markers = markers,
                playerLat = playerLat,
                playerLng = playerLng,
                appearance = playerAppearance,
                walking = walking,
                selectedShapes = shapes,
                bearing = bearing,
            )
        }

        // Niewidoczna kotwica w pozycji gracza na ekranie (opis dla dostepnosci).
        MiniMapPlayerAnchor(
            center = cameraCenter,
            lat = playerLat,
            lng = playerLng,
            zoom = zoom,
            bearing = bearing,
            modifier = Modifier.matchParentSize(),
        )

        // The ring needs the pixel sizes of the map as well as the camera centre, because it
        // clamps its centre to the map edges.
        MiniMapTargetRing(
            center = cameraCenter, zoom = zoom, bearing = bearing,
            markers = markers, targetId = targetId, pulseLevel = pulseLevel,
            modifier = Modifier.matchParentSize(),
            widthPx = widthPx, mapHeightPx = mapHeightPx,
        )

        // ArMiniMap does not hold expanded itself. The collapse only takes effect when the parent
        // passes expanded = false back in.
        MiniMapButton(
            drawableRes = R.drawable.ic_minimap_chevron_down,
            contentDescription = "Zwiń mini-mapę",
            circleArgb = tile.circleArgb,
            glyphArgb = tile.glyphArgb,
            onClick = { onExpandedChange(false) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(ArMiniMapStyle.ButtonInset),
        )

        // Each button is enabled only while one more step in its direction stays within the limit
        // that zoomAtLimit checks against the base zoom. stepsAfter gets the same base zoom, so
        // the step count and the limit stay consistent when the radius changes.
        val canZoomOut = !ArMiniMapStyle.zoomAtLimit(baseZoom, zoomSteps, -1)
        val canZoomIn = !ArMiniMapStyle.zoomAtLimit(baseZoom, zoomSteps, 1)
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(ArMiniMapStyle.ButtonInset),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ArMiniMapStyle.ButtonGap),
        ) {
            MiniMapButton(
                drawableRes = R.drawable.ic_minimap_minus,
                contentDescription = "Oddal mapę",
                circleArgb = tile.circleArgb,
                glyphArgb = tile.glyphArgb,
                enabled = canZoomOut,
                onClick = {
                    zoomSteps = ArMiniMapStyle.stepsAfter(baseZoom, zoomSteps, -1)
                },
            )
            MiniMapButton(
                drawableRes = R.drawable.ic_minimap_plus,
                contentDescription = "Przybliż mapę",
                circleArgb = tile.circleArgb,
                glyphArgb = tile.glyphArgb,
                enabled = canZoomIn,
                onClick = {
                    zoomSteps = ArMiniMapStyle.stepsAfter(baseZoom, zoomSteps, 1)
                },
            )
        }

        // The recenter button sits at the bottom end above the licence strip. A click turns
        // following back on and marks the course as settled, so the follow effect uses easeTo
        // rather than flyTo.
        MiniMapRecenterButton(
            center = cameraCenter,
            lat = playerLat,
            lng = playerLng,
            following = followPlayer,
            circleArgb = tile.circleArgb,
            glyphArgb = tile.glyphArgb,
            onClick = {
                followPlayer = true
                courseSettled = true
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = ArMiniMapStyle.ButtonInset,
                    bottom = ArMiniMapStyle.LicenseStrip,
                ),
        )
    }
}

/**
 * This anchor is invisible and has a fixed size. It is centred in the overlay and then shifted by
 * the pixel offset from playerOffsetPx, so its centre lands at the map centre plus (dx, dy). For
 * example, dx = 30 and dy = -20 puts it 30 px right of the centre and 20 px up. The offsets are
 * turned into dp because Modifier.offset takes Dp. Nothing is composed while the camera is unknown
 * or the offset is null.
 */
@Composable
private fun MiniMapPlayerAnchor(
    center: () -> ArMiniMapStyle.CameraCenter?,
    lat: Double,
    lng: Double,
    zoom: Double,
    bearing: Double,
    modifier: Modifier = Modifier,
) {
    val c = center() ?: return
    val (dx, dy) = ArMiniMapStyle.playerOffsetPx(c.lat, c.lng, lat, lng, zoom, bearing) ?: return
    val density = LocalDensity.current
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.offset(with(density) { dx.toDp() }, with(density) { dy.toDp() }),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .size(ArMiniMapStyle.PlayerAnchorSize)
                    .semantics { contentDescription = "Twoja pozycja" },
            )
        }
    }
}

/**
 * Pulsujacy pierscien wokol namierzonego celu ([ArMiniMapStyle.ringPulse]); cel poza mapa
 * jest przyciagany do jej krawedzi.
 */
@Composable
private fun MiniMapTargetRing(
    center: () -> ArMiniMapStyle.CameraCenter?,
    zoom: Double,
    bearing: Double,
    markers: List<ArMarkerRequest>,
    targetId: String?,
    pulseLevel: () -> Float,
    modifier: Modifier = Modifier,
    widthPx: Double,
    mapHeightPx: Double,
) {
    // The target is looked up by id in the current markers, remembered per markers and targetId.
    // No ring is drawn when targetId is null or no marker has that id.
    val target = remember(markers, targetId) {
        targetId?.let { id -> markers.firstOrNull { it.id == id } }
    } ?: return
    val c = center() ?: return
    // The offset is measured from the camera centre, so the ring centre below is half the width
    // and half the height plus dx and dy.
    val (dx, dy) = ArMiniMapStyle.markerOffsetPx(
        c.lat, c.lng, target.lat, target.lng, zoom, bearing
    ) ?: return
    val density = LocalDensity.current
    val ringRadiusPx = with(density) { ArMiniMapStyle.TargetRingRadius.toPx() }
    val strokePx = with(density) { ArMiniMapStyle.TargetRingStroke.toPx() }
    val dotColor = Color(ArMiniMapStyle.markerColorArgb(target.variant))
    // pulseLevel() is called during composition, not inside the Canvas draw block, so a state read
    // inside it recomposes this function.
    val pulse = ArMiniMapStyle.ringPulse(pulseLevel())
    Canvas(
        modifier = modifier.semantics {
            contentDescription = "Cel, do którego prowadzi pikanie"
        },
    ) {
        // srodek przyciety do mapy z zapasem na puls i otoczke
        val (rx, ry) = ArMiniMapStyle.clampRingCenterPx(
            (widthPx / 2 + dx).toFloat(),
            (mapHeightPx / 2 + dy).toFloat(),
            widthPx, mapHeightPx,
            ringRadiusPx * 1.6f + strokePx,
        )
        // The clamp margin above is the base ring radius times 1.6 plus the stroke, the same 1.6
        // factor the halo uses. For a 10 px radius and a 2 px stroke that margin is 18 px.
        val radius = ArMiniMapStyle.ringRadiusPx(pulse, ringRadiusPx)
        drawCircle(
            color = dotColor.copy(alpha = ArMiniMapStyle.ringAlpha(pulse)),
            radius = radius, center = Offset(rx, ry),
            style = Stroke(width = strokePx),
        )
        // The halo is a filled circle at 1.6 times the ring radius with alpha pulse × 0.3. A pulse
        // of 1 gives alpha 0.3, and any pulse of 0.01 or less skips the halo.
        if (pulse > 0.01f) {
            // otoczka widoczna tylko przy pulsie
            drawCircle(
                color = dotColor.copy(alpha = pulse * 0.3f),
                radius = radius * 1.6f, center = Offset(rx, ry),
            )
        }
    }
}

/** Klikalny uchwyt zwinietej mini-mapy. */
@Composable
private fun MiniMapHandle(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The handle uses the same theme-driven tile colours as the expanded map's buttons.
    val tile = IconTileStyle.colors(isDarkIconTileTheme())

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.BottomEnd
    ) {
        // The clickable box is HandleTouchHeight tall and centres the visible pill of HandleHeight
        // inside it, so the touch area can be larger than what is drawn.
        Box(
            modifier = Modifier
                .width(ArMiniMapStyle.HandleWidth)
                .height(ArMiniMapStyle.HandleTouchHeight)
                .clickable(onClick = onClick)
                .semantics { contentDescription = "Rozwiń mini-mapę" },
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ArMiniMapStyle.HandleHeight)
                    .clip(RoundedCornerShape(ArMiniMapStyle.Corner))
                    .background(tile.circle),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The down chevron drawable is rotated 180 degrees to point up. Its own
                // description is null because the clickable box already carries one.
                Icon(
                    painter = painterResource(R.drawable.ic_minimap_chevron_down),
                    contentDescription = null,
                    modifier = Modifier
                        .size(ArMiniMapStyle.ButtonGlyph)
                        .rotate(180f),
                    tint = tile.glyph
                )
                Text(
                    text = "Mapa",
                    modifier = Modifier.padding(start = 6.dp),
                    color = tile.glyph,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * The touch box is ButtonTouch in size. The drawn circle is ButtonSize, padded by half the
 * difference from ButtonGlyph on each side, so the glyph fills exactly ButtonGlyph. For example,
 * 36 dp and 20 dp give 8 dp of padding. A disabled button ignores clicks, draws its circle at
 * alpha 0.55 instead of 0.92 and its glyph at alpha 0.45.
 */
@Composable
private fun MiniMapButton(
    drawableRes: Int,
    contentDescription: String,
    circleArgb: Int,
    glyphArgb: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .size(ArMiniMapStyle.ButtonTouch)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(drawableRes),
            contentDescription = null,
            modifier = Modifier
                .size(ArMiniMapStyle.ButtonSize)
                .clip(CircleShape)
                .background(Color(circleArgb).copy(alpha = if (enabled) 0.92f else 0.55f))
                .padding((ArMiniMapStyle.ButtonSize - ArMiniMapStyle.ButtonGlyph) / 2)
                .alpha(if (enabled) 1f else 0.45f),
            tint = Color(glyphArgb)
        )
    }
}

/**
 * The button is hidden while the camera is unknown or while showRecenter rejects the current
 * follow state and the distance between the camera centre and the player.
 */
@Composable
private fun MiniMapRecenterButton(
    center: () -> ArMiniMapStyle.CameraCenter?,
    lat: Double,
    lng: Double,
    following: Boolean,
    circleArgb: Int,
    glyphArgb: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = center() ?: return
    val distanceM = ArMiniMapStyle.distanceFromPlayerM(c.lat, c.lng, lat, lng)
    if (!ArMiniMapStyle.showRecenter(following, distanceM)) return
    MiniMapButton(
        drawableRes = R.drawable.ic_tile_my_location,
        contentDescription = "Wróć do mojej pozycji",
        circleArgb = circleArgb,
        glyphArgb = glyphArgb,
        onClick = onClick,
        modifier = modifier,
    )
}
