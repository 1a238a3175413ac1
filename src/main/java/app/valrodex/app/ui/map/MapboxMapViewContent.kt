/*
 * Lays the map's own layers and the app's overlays onto a Mapbox map from one bundle of screen
 * inputs. One-shot effects turn off the scalebar and compass and start the light, mask, label and
 * puck-sync work. Other effects restart the location component and the frame loop whenever the
 * location or fps flag changes. Those long-running loops read the latest camera command and player
 * lists through updated-state holders instead of restarting. After the effects, up to three
 * polylines are drawn, plus one text label for each find and route marker.
 */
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
import com.mapbox.maps.plugin.scalebar.scalebar
import java.util.concurrent.atomic.AtomicBoolean

/** Content of the MapboxMap: map effects, route lines and marker labels. */
@Suppress("LongMethod", "ComplexMethod")
internal class MapboxMapViewContent(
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
    private val initialPosition: LatLng?,
    private val deviceLocation: DeviceLocationProvider?,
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
        // Effects keyed on Unit run once for each map view and are cancelled only when that view
        // leaves the composition.
        MapEffect(Unit) { mapView ->
            mapView.scalebar.updateSettings { enabled = false }
        }
        // Day, dusk or night from the sun or the user's theme, for the style and the 3D layers.
        MapEffect(Unit) { mapView -> lightPresetLoop(mapView, session) }
        MapEffect(Unit) { mapView ->
            mapView.compass.updateSettings { enabled = false }
        }
        // The camera stays over Poland with the outside greyed; labels in the app's language.
        MapEffect(Unit) { mapView ->
            polandMaskSetup(mapView)
            localizeStyleLabels(mapView)
        }
        // Changing either flag cancels this block and reconfigures the location component, passing
        // hiddenPuck for it to use.
        MapEffect(locationEnabled, navigationMode) { mapView ->
            setupLocationComponent(mapView, locationEnabled, hiddenPuck, navigationMode)
        }
        // Receives the NPC selection, NPC message and AR camera states as mutable holders, so its
        // handlers can write them directly for this composable to read.
        MapViewGestureSetup(gestures, session, tapTargets, npcWalk, npcSelected, npcMessage, arCamFix)

        RouteCameraDispatcher(followUser, cameraCommand, bottomOcclusionPx, pathPoints, activeStops, approachPoints)

        // The frame-loop effect restarts only on its two flag keys, so without this holder it
        // would keep the camera command from the composition that launched it; the holder always
        // returns the newest one.
        val cameraCommandState = rememberUpdatedState(cameraCommand)
        // Toggling fps restarts the loop, while fpsEnabledState is still handed in so the running
        // loop can read the flag's current value.
        MapEffect(locationEnabled, fpsEnabled) { mapView ->
            // Frame loop: moves the puck, drives the camera and asks for new marker plans when due.
            mapboxMapFrameLoop(
                mapView, locationEnabled, fpsEnabledState, fps, session, markerRepaintTick, findPlanState,
                routePlanState, puckMotion, initialPosition, deviceLocation, navView, puckMotionSeeded,
                frameInput, npcWalk, playerPlacedSent, onPlayerLocatedState, arCamFix, frameArbiter,
                cameraCommandState, commandWatch, planSchedule, planInputsState, gestures, planVersion,
            )
        }

        // These keep the Unit-keyed sync below reading current lists without restarting it.
        val nearbyUsersState = rememberUpdatedState(nearbyUsers)
        val lobbyPucksState = rememberUpdatedState(lobbyPucks)
        // Keyed on Unit, so new player lists must arrive through the two holders above;
        // mapReadySent is an AtomicBoolean so map-ready is reported once even if the sync runs
        // again.
        MapEffect(Unit) { mapView ->
            // Installs the 3D pucks, reports map-ready once and pushes the other players', lobby
            // and NPC pucks until the map goes.
            runPuckSync(
                mapView, markerRepaintTick, session, nearbyUsersState, lobbyPucksState, npcBots, npcMapView,
                mapReadySent, onMapReadyState, npcWalk,
            )
        }

        // Keyed on sizes only: the budget is logged when the bot or cluster count changes, not
        // when same-size contents change.
        LaunchedEffect(npcBots.value.size, findPlan.clusters.size) {
            // Nothing is logged unless the debug flag is on, even when the keys change.
            if (MAP_STYLE_DEBUG_LOG) logMarkerBudget(findPlan, npcBots)
        }

        // A line needs at least two points, so a route with zero or one point draws nothing.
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
        // The NPC route is drawn only while an NPC is selected, so clearing the selection removes
        // the line even if its points remain.
        if (npcSelected.value != null && npcRoutePoints.size >= 2) {
            PolylineAnnotation(points = npcRoutePoints) {
                lineColor = ColorNpcRoute
                lineWidth = 3.0
                lineOpacity = 0.55
            }
        }

        // Find markers use the key "c:" plus their id, which must match the keys in the tap-target
        // map; for example, id 42 looks up "c:42". A marker with no target gets a remembered no-op
        // tap handler instead.
        val targets = tapTargets.targets
        for (point in findPlan.markers) {
            val key = "c:${point.id}"
            MarkerLabel(
                point.lat,
                point.lng,
                point.name,
                revealedLabelKey.value == key,
                targets[key]?.onTap ?: remember { {} },
            )
        }
        // Collected points stay on the map with a check mark before the name, using the same key
        // scheme so a tap can still reveal them.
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
        // The focused point gets its own label, which is always revealed whatever revealedLabelKey
        // holds.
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
        // Route markers carry their own key, and a label shows if the plan highlights it or if it
        // is the one revealedLabelKey names.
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
