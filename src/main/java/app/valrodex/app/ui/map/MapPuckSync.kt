package app.valrodex.app.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.npc.NpcTapCandidate
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.npc.npcAppearanceFor
import app.valrodex.app.ui.map.npc.npcTapHitAt
import app.valrodex.app.ui.map.npc.planNpcLayers
import app.valrodex.app.ui.map.puck3d.toPuckSpec
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.NpcBotDto
import app.valrodex.puck3d.CharacterPucksLayer
import app.valrodex.puck3d.MarkerRepaintTick
import app.valrodex.puck3d.PuckKind
import app.valrodex.puck3d.PuckLimits

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

/**
 * Builds and installs a [CharacterPucksLayer] on [view], then pushes the
 * nearby, lobby and NPC pucks into it every 500 ms until cancelled. On the
 * way out it clears [MapPuckSession.pucks] if it still points at this layer
 * and detaches the layer.
 */
internal suspend fun runPuckSync(
    view: MapView,
    markerRepaintTick: MarkerRepaintTick,
    session: MapPuckSession,
    nearbyState: State<List<NearbyUserDto>>,
    lobbyState: State<List<LobbyPuck>>,
    npcState: State<List<NpcBotDto>>,
    npcMapView: MutableState<MapView?>,
    mapReadySent: AtomicBoolean,
    onMapReadyState: State<() -> Unit>,
    npcWalk: NpcWalkDirector,
) {
    // Publishing the view here lets other code reach the map that this run owns. It is set before
    // the layer exists and is not reset on exit.
    npcMapView.value = view
    val layer = CharacterPucksLayer(
        mapView = view,
        limits = PuckLimits(5, 8, 5),
        repaintTick = markerRepaintTick,
    )
    // The session points at this layer before install, so the check in finally can tell whether a
    // later run has since replaced it.
    session.pucks = layer
    layer.install()
    // Push the own puck's appearance and travel mode.
    layer.setOwnAppearance(session.appearance, session.travelMode)
    // Once the style is loaded, fire onMapReady; the shared [mapReadySent]
    // flag makes sure it fires only once.
    view.mapboxMap.getStyle { _ ->
        if (mapReadySent.compareAndSet(false, true)) onMapReadyState.value()
    }
    // The loop never ends by itself. Only cancellation, raised at delay, or a throw from a push
    // leaves it, and both paths run the finally block.
    try {
        // push nearby / lobby / NPC into the 3D layer
        while (true) {
            val nearby = nearbyState.value
            layer.setGroup(
                kind = PuckKind.NEARBY,
                specs = nearby.map { it.toPuckSpec() },
                appearances = appearancesByKey(nearbyState.value.map { it.appearance }),
            )
            val lobby = lobbyState.value
            layer.setGroup(
                kind = PuckKind.LOBBY,
                specs = lobby.map { it.toPuckSpec() },
                appearances = appearancesByKey(lobbyState.value.map { it.appearance }),
            )
            // NPC pucks: the created and updated bots of the layer plan, each
            // posed by the walk director at the current monotonic time.
            val plan = planNpcLayers(emptyList(), npcState.value)
            // Each pass re-plans against an empty list and reads the clock once per bot, so every
            // NPC's pose is recomputed every 500 ms.
            val specs = (plan.create + plan.update).map { puck ->
                puck.toPuckSpec(
                    pose = npcWalk.pose(code = puck.code, atMs = monoNowMs()),
                )
            }
            layer.setGroup(
                kind = PuckKind.NPC,
                specs = specs,
                appearances = appearancesByKey(npcState.value.map { npcAppearanceFor(it.kind) }),
            )
            // All three groups are set first, so one refresh applies them together.
            layer.refresh()
            // Re-push every 500 ms.
            delay(500)
        }
    } finally {
        // Only clear the session's field if `pucks` still points at this layer.
        if (session.pucks === layer) session.pucks = null
        layer.detach()
    }
}

/** Appearances keyed by [CharacterPucksLayer.modelKey], the key [PuckSpec.modelKey] carries. */
internal fun appearancesByKey(list: List<CharacterAppearance>): Map<String, CharacterAppearance> =
    list.associateBy { CharacterPucksLayer.modelKey(it) }

/** Monotonic milliseconds on the frame loop's clock ([System.nanoTime]). */
internal fun monoNowMs(): Long = System.nanoTime() / 1_000_000

/** Code of the NPC bot whose tap box holds the tapped map [point], projected on [mapView]; null for none. */
internal fun npcBotTapAt(mapView: MapView, point: Point, candidates: List<NpcTapCandidate>): String? {
    val tap = mapView.mapboxMap.pixelForCoordinate(point)
    return npcTapHitAt(candidates, tap.x, tap.y) { lat, lng ->
        val screen = mapView.mapboxMap.pixelForCoordinate(Point.fromLngLat(lng, lat))
        doubleArrayOf(screen.x, screen.y)
    }?.code
}
