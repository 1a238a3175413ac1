package app.valrodex.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.valrodex.app.ui.arcam.ArCamFix
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.RouteStopDto
import app.valrodex.puck3d.MarkerRepaintTick
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.MapboxMapScope
import com.mapbox.maps.extension.compose.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Content of the MapboxMap: map effects, route lines and marker labels. */
@Suppress("LongMethod", "ComplexMethod")
internal class MapboxMapViewContent5(
    private val session: MapPuckSession,
    private val locationEnabled: Boolean,
    private val navigationMode: Boolean,
    private val hiddenPuck: LocationPuck2D,
    private val gestures: MapGestureFlags,
    private val tapTargets: MapTapTargetHolder,
    private val npcWalk: NpcWalkDirector,
    private val cameraCommand: RouteCameraCommand,
    private val bottomOcclusionPx: Double,
    private val followUser: Boolean,
    private val commandWatch: CameraCommandWatch,
    private val pathPoints: List<Point>,
    private val activeStops: List<RouteStopDto>,
    private val approachPoints: List<Point>,
    private val fpsEnabled: Boolean,
    private val fpsEnabledState: State<Boolean>,
    private val fps: FpsMode,
    private val markerRepaintTick: MarkerRepaintTick,
    private val findPlanState: State<FindMarkersPlan>,
    private val routePlanState: State<RouteMarkersPlan>,
    private val puckMotion: PuckMotion,
    private val initialPosition: LatLng,
    private val deviceLocation: DeviceLocationProvider,
    private val frameInput: FrameCameraInput,
    private val playerPlacedSent: AtomicBoolean,
    private val onPlayerLocatedState: State<() -> Unit>,
    private val frameArbiter: FrameCameraArbiter,
    private val planSchedule: MarkerPlanSchedule,
    private val planInputsState: State<MarkerPlanSchedule.Inputs>,
    private val nearbyUsers: List<NearbyUserDto>,
    private val lobbyPucks: List<LobbyPuck>,
    private val mapReadySent: AtomicBoolean,
    private val onMapReadyState: State<() -> Unit>,
    private val findPlan: FindMarkersPlan,
    private val npcRoutePoints: List<Point>,
    private val routePlan: RouteMarkersPlan,
    private val npcSelected: MutableState<NpcBotDto?>,
    private val npcMessage: MutableState<String?>,
    private val navView: NavView,
    private val puckMotionSeeded: MutableState<Boolean>,
    private val arCamFix: MutableState<ArCamFix?>,
    private val planVersion: MutableState<Int>,
    private val npcBots: MutableState<List<NpcBotDto>>,
    private val npcMapView: MutableState<MapView?>,
    private val revealedLabelKey: MutableState<String?>,
) {

    @Composable
    @MapboxMapComposable
    operator fun invoke(scope: MapboxMapScope) {
        MapEffect(Unit) { mapView ->
            mapView.scalebar.updateSettings { enabled = false }
        }
        // Re-applied whenever the map theme or time of day changes.
        MapEffect("${AppPrefs.mapTheme}|${AppPrefs.mapTimeOfDay}") { mapView ->
            session.applyPuck3dActors(
                mapView,
                selfUrl = AppPrefs.puckModelUrl,
                npcUrl = AppPrefs.npcModelUrl,
                selfAid = AppPrefs.selfAid,
                npcAid = AppPrefs.npcAid,
            )
        }
        MapEffect(Unit) { mapView ->
            mapView.compass.updateSettings { enabled = false }
        }
        MapEffect(locationEnabled, navigationMode) { mapView ->
            mapView.location.updateSettings {
                enabled = locationEnabled
                puckBearingEnabled = navigationMode
            }
            // With location disabled, the hidden puck replaces whatever puck was showing.
            if (!locationEnabled) mapView.location.locationPuck = hiddenPuck
        }
        MapEffect(Unit) { mapView ->
            gestures.configure(mapView)
            tapTargets.install(navigationActive = false, mapView = mapView)
            npcWalk.onMapReady(mapView)
            session.onNpcTapped { bot, message ->
                npcSelected.value = bot
                npcMessage.value = message
            }
        }

        MapEffect(cameraCommand, bottomOcclusionPx, followUser) { mapView ->
            commandWatch.applyActiveCameraCommand(
                mapView = mapView,
                holder = cameraCommand,
                pathPoints = pathPoints,
                activeStops = activeStops,
                approachPoints = approachPoints,
                followUser = followUser,
                occlusionPx = bottomOcclusionPx,
            )
        }

        // Lets the long-running frame loop read the newest camera command without restarting,
        // since that effect is keyed only on locationEnabled and fpsEnabled.
        val cameraCommandState = rememberUpdatedState(cameraCommand)
        // Restarts the whole loop when location or FPS mode toggles; with location off no loop
        // runs at all.
        MapEffect(locationEnabled, fpsEnabled) { mapView ->
            if (!locationEnabled) return@MapEffect
            // Frame loop: moves the puck, drives the camera and rebuilds marker plans when due.
            while (isActive) {
                val now = System.currentTimeMillis()
                // Falls back to initialPosition until the device has produced a fix.
                val fix = deviceLocation.lastFix ?: initialPosition
                // puckSeeded is signalled once, on the first frame where advance reports true;
                // later frames skip it because puckMotionSeeded stays true.
                if (puckMotion.advance(fix, now) && !puckMotionSeeded.value) {
                    puckMotionSeeded.value = true
                    navView.puckSeeded()
                }
                // compareAndSet makes the player-located callback fire once, even if this effect
                // restarts; the lambda is read from state so the newest one runs.
                if (playerPlacedSent.compareAndSet(false, true)) onPlayerLocatedState.value()
                frameArbiter.tick(
                    mapView = mapView,
                    input = frameInput,
                    command = cameraCommandState.value,
                    watch = commandWatch,
                    gestures = gestures,
                    arFix = arCamFix.value,
                    now = now,
                )
                npcWalk.step(mapView, now)
                session.drive(mapView, puckMotion, findPlanState.value, routePlanState.value, markerRepaintTick)
                // Bumping planVersion is how a due rebuild reaches the marker plans outside this
                // loop.
                if (planSchedule.isDue(planInputsState.value, now)) planVersion.value += 1
                // Reads fpsEnabledState rather than the captured fpsEnabled, so the current value
                // picks the frame interval.
                delay(if (fpsEnabledState.value) fps.intervalMs else fps.idleIntervalMs)
            }
        }

        // These keep the Unit-keyed collector below reading current lists without tearing down its
        // subscription.
        val nearbyUsersState = rememberUpdatedState(nearbyUsers)
        val lobbyPucksState = rememberUpdatedState(lobbyPucks)
        // Holds npcBots.value as of the latest recomposition, not a live view of the MutableState.
        val npcBotsState = rememberUpdatedState(npcBots.value)
        MapEffect(Unit) { mapView ->
            npcMapView.value = mapView
            npcWalk.attach(mapView)
            // Map-ready is reported once; the lambda comes from state so the newest callback runs.
            if (mapReadySent.compareAndSet(false, true)) onMapReadyState.value()
            // Redraws the other players', lobby and NPC pucks on every marker repaint.
            markerRepaintTick.ticks.collect {
                session.syncOtherPucks(mapView, nearbyUsersState.value, lobbyPucksState.value, npcBotsState.value)
            }
        }

        // Keyed on sizes only: bots are reassigned when the bot or cluster count changes, not when
        // same-size contents change.
        LaunchedEffect(npcBots.value.size, findPlan.clusters.size) {
            findPlan.assignNpcBots(npcBots.value)
        }

        // A polyline needs at least two points; shorter lists draw nothing.
        if (approachPoints.size >= 2) {
            PolylineAnnotation(points = approachPoints) {
                lineColor = ColorApproach
                lineWidth = 5.0
                lineOpacity = 0.95
            }
        }
        if (pathPoints.size >= 2) {
            PolylineAnnotation(points = pathPoints) {
                lineColor = ColorPath
                lineWidth = 4.5
                lineOpacity = 0.9
            }
        }
        // The NPC route is drawn only while an NPC is selected.
        if (npcSelected.value != null && npcRoutePoints.size >= 2) {
            PolylineAnnotation(points = npcRoutePoints) {
                lineColor = ColorNpcRoute
                lineWidth = 3.0
                lineOpacity = 0.55
            }
        }

        val targets = tapTargets.targets
        for (point in findPlan.markers) {
            // The "c:" prefix must match the keys tapTargets uses, or the lookup below finds no
            // tap handler.
            val key = "c:${point.id}"
            // Without a registered target the label gets a no-op tap handler.
            MarkerLabel(
                point.lat,
                point.lng,
                point.name,
                revealedLabelKey.value == key,
                targets[key]?.onTap ?: remember { {} },
            )
        }
        // Collected markers keep their label, prefixed with a check mark.
        for (point in findPlan.fadedCollected) {
            val key = "c:${point.id}"
            MarkerLabel(
                point.lat,
                point.lng,
                "\u2713 ${point.name}",
                revealedLabelKey.value == key,
                targets[key]?.onTap ?: remember { {} },
            )
        }
        // The focused marker's label is always shown, whatever revealedLabelKey holds.
        findPlan.focused?.let { focused ->
            val key = "c:${focused.id}"
            MarkerLabel(
                focused.lat,
                focused.lng,
                focused.name,
                true,
                targets[key]?.onTap ?: remember { {} },
            )
        }
        // Route labels show when highlighted or when their key is the revealed one.
        for (marker in routePlan.markers) {
            MarkerLabel(
                marker.lat,
                marker.lng,
                marker.label,
                marker.highlighted || revealedLabelKey.value == marker.key,
                targets[marker.key]?.onTap ?: remember { {} },
            )
        }
    }
}
