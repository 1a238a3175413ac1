/*
 * Draws the map screen's Mapbox map and keeps the per-map helper objects that live across
 * recompositions. A LaunchedEffect rebuilds the find and route marker plans whenever its inputs or
 * the planVersion counter change. Each rebuild is stored in state, pushed to the session's marker
 * layers and turned into a fresh tap-target map. All of this state goes to MapboxMapViewContent,
 * which runs inside the map scope. FocusFlights flies the camera to a find or bot requested from
 * elsewhere and then tells the view model the request was applied.
 */
package app.valrodex.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.valrodex.app.ui.arcam.ArCamFix
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.puck3d.FindMarkerGeometry
import app.valrodex.app.ui.map.puck3d.RouteMarkerGeometry
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.RouteDto
import app.valrodex.puck3d.MarkerRepaintTick
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import java.util.concurrent.atomic.AtomicBoolean

/** Where the map opens before the first fix (the centre the find plan also falls back to). */
private const val FALLBACK_LAT = 52.23
private const val FALLBACK_LNG = 21.01

/**
 * The map of the map screen: a Mapbox map whose content is [MapboxMapViewContent], with the
 * per-map state that content works on. The find and route marker plans are rebuilt here whenever
 * the frame loop asks (planVersion) or their inputs change; each rebuild is pushed to the marker
 * layers and registers the markers' tap targets.
 */
@Composable
internal fun MapboxMapView(
    viewModel: MapHomeViewModel,
    session: MapPuckSession,
    locationEnabled: Boolean,
    bottomOcclusionPx: Double,
    npcWalk: NpcWalkDirector,
    npcBots: MutableState<List<NpcBotDto>>,
    npcSelected: MutableState<NpcBotDto?>,
    npcMessage: MutableState<String?>,
    npcMapView: MutableState<MapView?>,
    arCamFix: MutableState<ArCamFix?>,
    compass: @Composable MapCompassScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once, so a later change to the view model's initial position does not move the opening
    // camera; a null position falls back to the fallback constants.
    val initialPosition = remember { viewModel.initialPosition }
    val navView = remember { navViewOptions() }
    // The viewport state is built once from the nav view's zoom and pitch, so recompositions do
    // not reset the camera.
    val viewport = rememberMapViewportState {
        setCameraOptions {
            center(Point.fromLngLat(initialPosition?.lng ?: FALLBACK_LNG, initialPosition?.lat ?: FALLBACK_LAT))
            zoom(navView.zoom)
            pitch(navView.pitch)
        }
    }
    val gestures = remember { MapGestureFlags() }
    val tapTargets = remember { MapTapTargetHolder() }
    val commandWatch = remember { CameraCommandWatch() }
    val fps = remember { FpsMode() }
    val markerRepaintTick = remember { MarkerRepaintTick() }
    val puckMotion = remember { PuckMotion() }
    val frameInput = remember { FrameCameraInput() }
    val frameArbiter = remember { FrameCameraArbiter() }
    // The schedule starts at the nav zoom, and each plan rebuild reads its plannedZoom.
    val planSchedule = remember { MarkerPlanSchedule(navView.zoom) }
    // These flags live in remember, so once set they stay set across recompositions; the content
    // gets them together with the matching callbacks.
    val playerPlacedSent = remember { AtomicBoolean(false) }
    val mapReadySent = remember { AtomicBoolean(false) }
    val puckMotionSeeded = remember { mutableStateOf(false) }
    val planVersion = remember { mutableStateOf(0) }
    val revealedLabelKey = remember { mutableStateOf<String?>(null) }
    val hiddenPuck = remember { LocationPuck2D() }
    val fpsEnabled = FpsPreferences.enabled
    // Wrapped in updated state, so long-lived map code always reads the latest flag and callbacks
    // without being restarted.
    val fpsEnabledState = rememberUpdatedState(fpsEnabled)
    val onPlayerLocatedState = rememberUpdatedState<() -> Unit> { viewModel.onPlayerLocated() }
    val onMapReadyState = rememberUpdatedState<() -> Unit> { viewModel.onMapReady() }
    val nearbyUsers by viewModel.nearbyUsers.collectAsState()
    val lobbyPucks by viewModel.lobbyPucks.collectAsState()
    val stats by viewModel.stats.collectAsState()

    val collectibles = viewModel.collectibles
    // Recomputed only when stats changes; null stats gives an empty set.
    val collectedIds = remember(stats) { stats?.collectedFindIds.orEmpty().toSet() }
    // The schedule reads the current find ids and collected set through this state.
    val planInputsState = rememberUpdatedState(MarkerPlanSchedule.Inputs(collectibles.map { it.id }, collectedIds))
    val route = viewModel.selectedRoute
    // A run counts only when it belongs to the selected route; a run on another route is treated
    // as no run.
    val run = stats?.activeRun?.takeIf { it.routeId == route?.id }
    val routeStarts = viewModel.routeStarts
    val focusedStopIndex = viewModel.focusedStopIndex
    val selectedPointId = viewModel.selectedPoint?.id

    // Both plans start empty, so nothing is drawn until the first rebuild finishes.
    var findPlan by remember { mutableStateOf(FindMarkersPlan.of(emptyList(), navView.zoom)) }
    var routePlan by remember { mutableStateOf(RouteMarkersPlan.of()) }
    val findPlanState = rememberUpdatedState(findPlan)
    val routePlanState = rememberUpdatedState(routePlan)
    // Any key change restarts the rebuild; bumping planVersion forces one at the schedule's
    // current plannedZoom even when the data is unchanged.
    LaunchedEffect(planVersion.value, collectibles, collectedIds, selectedPointId, route, run, routeStarts, focusedStopIndex) {
        val finds = FindMarkersPlan.of(
            points = collectibles.map { FindPoint(it.id, it.name, it.lat, it.lng) },
            zoom = planSchedule.plannedZoom,
            collectedIds = collectedIds,
            focusedId = selectedPointId,
        )
        // With no route selected, every route's start is planned; otherwise only the selected
        // route's stops are.
        val routes = if (route == null) {
            RouteMarkersPlan.of(routeStarts = routeStarts.map { RouteStartPoint(it.routeId, it.name, it.lat, it.lng) })
        } else {
            RouteMarkersPlan.of(
                stops = route.stops.map { RouteStopPoint(it.point.id, it.point.name, it.point.lat, it.point.lng) },
                nextStopPointId = run?.let { r -> route.stops.firstOrNull { it.position == r.currentStopPosition }?.point?.id },
                focusedStopIndex = focusedStopIndex,
                completedStopPointIds = run?.completedStops.orEmpty().map { it.pointId }.toSet(),
                activeRouteId = route.id,
            )
        }
        findPlan = finds
        routePlan = routes
        // A layer the session has not created yet is skipped, but the plan is still kept in state
        // for the content.
        session.findMarkers?.let { MarkerPlanPush.toFind(it, finds) }
        session.routeMarkers?.let { MarkerPlanPush.toRoute(it, routes) }
        // The whole map is replaced on each rebuild, so targets for markers no longer drawn
        // disappear; for a duplicate key, the entry put later wins.
        tapTargets.targets = buildMap {
            for (find in finds.drawn) {
                // A drawn find that is no longer among the collectibles gets no tap target.
                val point = collectibles.firstOrNull { it.id == find.id } ?: continue
                val key = "c:${find.id}"
                // The size lambda lets the hit area follow the marker's pixel size at the current
                // zoom and latitude.
                put(key, MapTapTarget(key, find.lat, find.lng, { zoom, lat -> FindMarkerGeometry.markerScreenPixels(zoom, lat) }) {
                    viewModel.onCollectibleClick(point)
                })
            }
            for (marker in routes.markers) {
                put(marker.key, MapTapTarget(marker.key, marker.lat, marker.lng, { zoom, lat -> RouteMarkerGeometry.markerScreenPixels(marker.state, zoom, lat) }) {
                    // While route starts are shown, a tap opens that route; otherwise it selects
                    // the matching stop, and an unknown id does nothing.
                    if (route == null) viewModel.openRoute(marker.id)
                    else route.stops.firstOrNull { it.point.id == marker.id }?.let { viewModel.onRouteStopClick(it.point) }
                })
            }
        }
    }

    val approach = viewModel.approach
    // The approach path is stored as (lng, lat) pairs.
    val approachPoints = remember(approach) { approach?.pathLngLat.orEmpty().map { Point.fromLngLat(it.first, it.second) } }
    val pathPoints = remember(route) { route?.pathPoints().orEmpty() }
    // Recomputed on every recomposition; empty when no bot is selected.
    val npcRoutePoints = npcSelected.value?.let { bot -> npcWalk.routePoints(bot.code).map { Point.fromLngLat(it.lng, it.lat) } }.orEmpty()

    // Arguments are positional, so their order must match the content's parameter list exactly.
    val content = MapboxMapViewContent(
        session, locationEnabled, approach != null, hiddenPuck, gestures, tapTargets, npcWalk,
        viewModel.cameraCommand, bottomOcclusionPx, viewModel.followUser, commandWatch, pathPoints,
        route?.stops.orEmpty(), approachPoints, fpsEnabled, fpsEnabledState, fps, markerRepaintTick,
        findPlanState, routePlanState, puckMotion, initialPosition, viewModel.deviceLocation, frameInput,
        playerPlacedSent, onPlayerLocatedState, frameArbiter, planSchedule, planInputsState, nearbyUsers,
        lobbyPucks, mapReadySent, onMapReadyState, findPlan, npcRoutePoints, routePlan, npcSelected,
        npcMessage, navView, puckMotionSeeded, arCamFix, planVersion, npcBots, npcMapView, revealedLabelKey,
    )
    // The content and the focus flights both run inside the map's composable scope.
    MapboxMap(modifier = modifier, compass = compass, mapViewportState = viewport) {
        content(this)
        FocusFlights(viewModel, npcWalk, npcBots, npcSelected, npcMessage)
    }
}

/**
 * A find or a bot asked for from elsewhere (journal, notifications, the Bots screen): the camera
 * flies to it once it is known, then the request is marked applied.
 */
@Composable
@MapboxMapComposable
private fun FocusFlights(
    viewModel: MapHomeViewModel,
    npcWalk: NpcWalkDirector,
    npcBots: MutableState<List<NpcBotDto>>,
    npcSelected: MutableState<NpcBotDto?>,
    npcMessage: MutableState<String?>,
) {
    val find = viewModel.focusedFind
    // Reruns only when the requested find changes; a null request does nothing.
    MapEffect(find) { mapView ->
        if (find == null) return@MapEffect
        mapView.flyToFocus(find.lng, find.lat)
        viewModel.onFindFocusApplied()
    }
    val botCode = viewModel.focusBotCode
    // Also keyed on the bot list, so each poll that brings new bots retries a request that is
    // still pending.
    MapEffect(botCode, npcBots.value) { mapView ->
        if (botCode == null) return@MapEffect
        // The bot is shown once a poll has brought it; until then the request stays pending.
        val bot = npcWalk.bot(botCode) ?: return@MapEffect
        // The bot's current walking pose is preferred over its stored position, so the camera
        // lands where the bot is drawn now.
        val pose = npcWalk.pose(botCode, monoNowMs())
        mapView.flyToFocus(pose?.lng ?: bot.lng, pose?.lat ?: bot.lat)
        npcSelected.value = bot
        npcMessage.value = null
        viewModel.onBotFocusApplied()
    }
}

/**
 * Animates to RECENTER_ZOOM over 800 ms, centred on the given point.
 */
private fun MapView.flyToFocus(lng: Double, lat: Double) {
    mapboxMap.flyTo(
        CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(RECENTER_ZOOM).build(),
        MapAnimationOptions.Builder().duration(800L).build(),
    )
}

/** The route's drawn path, when it comes as a GeoJSON line; empty otherwise. */
private fun RouteDto.pathPoints(): List<Point> =
    path?.let { runCatching { LineString.fromJson(it.toString()).coordinates() }.getOrNull() }.orEmpty()

/**
 * A label anchored to the map at ([lat], [lng]), shown while [revealed]; a tap on it calls [onTap].
 */
@Composable
@MapboxMapComposable
internal fun MarkerLabel(lat: Double, lng: Double, text: String, revealed: Boolean, onTap: () -> Unit) {
    // When not revealed, no annotation is composed, so nothing is placed on the map.
    if (!revealed) return
    ViewAnnotation(viewAnnotationOptions { geometry(Point.fromLngLat(lng, lat)) }) {
        // Padding comes after clickable and background, so the padded area is tappable and inside
        // the rounded background.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                .clickable(onClick = onTap)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}
