/*
 * Checks that the puck sync loop turns nearby players, lobby mates and NPC bots into pose slots on
 * a MapView under Robolectric, and that a tap on a bot resolves through screen pixels. Each test
 * fills the shared state lists or the NpcWalkDirector, launches runPuckSync in the runBlocking
 * scope and then polls the session until the slot it wants exists. runBlocking runs on one thread,
 * so the sync only moves on while the test suspends in delay. Each wait loop therefore both polls
 * and yields. Each test that starts the sync cancels its job before returning.
 */
package app.valrodex.app.ui.map

import android.app.Application
import android.graphics.Canvas
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.npc.NpcPoseSink
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.npc.npcAppearanceFor
import app.valrodex.app.ui.map.npc.npcBearingDeg
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.NpcBotRouteDto
import app.valrodex.core.model.NpcRoutePointDto
import app.valrodex.puck3d.CharacterPucksLayer
import app.valrodex.puck3d.MarkerRepaintTick
import app.valrodex.puck3d.PuckKind
import app.valrodex.puck3d.PuckSlot
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapPuckSyncTest {
    private val lng = 21.012
    private val lat = 52.229

    /**
     * The view is measured and laid out at 1080×1920 so that pixel and coordinate conversion and
     * draw work without a window. The camera is centred on lng/lat at zoom 18.
     */
    private val view = MapView(ApplicationProvider.getApplicationContext()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(18.0).build())
    }
    /**
     * Holds the pucks layer once runPuckSync has built it. Before that, pucks is null, which
     * slot's polling relies on.
     */
    private val session = MapPuckSession()
    private val nearby = mutableStateOf(emptyList<NearbyUserDto>())
    private val lobby = mutableStateOf(emptyList<LobbyPuck>())
    private val bots = mutableStateOf(emptyList<NpcBotDto>())
    private val walk = NpcWalkDirector()
    /**
     * Counts calls of the map-ready callback handed to runPuckSync. The first test expects exactly
     * one call.
     */
    private var mapReady = 0

    /**
     * Starts the sync as a child of the caller's scope. The returned job must be cancelled, or
     * runBlocking never finishes.
     */
    private fun CoroutineScope.startSync() = launch {
        runPuckSync(view, MarkerRepaintTick(), session, nearby, lobby, bots, mutableStateOf(null),
            AtomicBoolean(false), mutableStateOf({ mapReady++ }), walk)
    }

    /**
     * Polls every 20 ms until the session has a pose sink for the key and fails with a timeout
     * after 30 s. The cast assumes that player and bot sinks are PuckSlot instances.
     */
    private suspend fun slot(key: String): PuckSlot = withTimeout(30_000) {
        while (session.pucks?.poseSink(key) == null) delay(20)
        session.pucks!!.poseSink(key) as PuckSlot
    }

    @Test
    fun nearbyPlayersAndLobbyMatesShowAsPucks() = runBlocking {
        val anaLook = CharacterAppearance(hair = "#112233", top = "top_hoodie")
        val mateLook = CharacterAppearance(hat = "hat_beanie", topColor = "#AA0000")
        // Ana stands 0.0003° north of the centre and the mate 0.0004° east, so both are near the
        // camera at zoom 18 and their slots differ by coordinate.
        nearby.value = listOf(NearbyUserDto(tag = "ana", appearance = anaLook, lat = lat + 0.0003, lng = lng, heading = 45.0))
        lobby.value = listOf(LobbyPuck("mate", "Mate", lat, lng + 0.0004, heading = 200f, appearance = mateLook))
        val job = startSync()
        val ana = slot("ana")
        val mate = slot("mate")
        assertEquals(1, mapReady)
        assertEquals(PuckKind.NEARBY, ana.kind)
        assertEquals(CharacterPucksLayer.modelKey(anaLook), ana.model.id)
        assertEquals(lat + 0.0003, ana.lat, 1e-9)
        assertEquals(45f, ana.headingTargetDeg)
        assertEquals(PuckKind.LOBBY, mate.kind)
        assertEquals(CharacterPucksLayer.modelKey(mateLook), mate.model.id)
        assertEquals(lng + 0.0004, mate.lng, 1e-9)
        // The own puck is placed and a frame drawn so that stats counts all three characters and
        // their models.
        session.pucks!!.own.updatePosition(lng, lat)
        view.draw(Canvas())
        // Own puck, the nearby player and the lobby mate, each with its own model.
        assertTrue(session.pucks!!.stats(), session.pucks!!.stats().startsWith("ludziki=3 modele_gpu=3"))
        // The nearby player moves, then leaves.
        nearby.value = listOf(nearby.value[0].copy(lat = lat - 0.0002))
        // Waits up to 5 s for the sync to carry the new latitude into the existing slot object.
        withTimeout(5_000) { while (ana.lat != lat - 0.0002) delay(20) }
        nearby.value = emptyList()
        withTimeout(5_000) { while (session.pucks!!.poseSink("ana") != null) delay(20) }
        // Removing ana must leave the mate's slot as the same instance.
        assertEquals(mate, session.pucks!!.poseSink("mate"))
        job.cancel()
    }

    /** A 100 m square loop: east, north, west, south from the first point. */
    private val corners = listOf(
        LatLng(lat, lng), LatLng(lat, lng + 0.0014688), LatLng(lat + 0.0008983, lng + 0.0014688), LatLng(lat + 0.0008983, lng),
    )
    /**
     * The polled position (50, 19) is far from the route, so a puck found on the route shows the
     * walk director placed it. routeMeters 400 matches the square's perimeter.
     */
    private val bot = NpcBotDto(
        code = "lamp", name = "Lamp", kind = "lamplighter", lat = 50.0, lng = 19.0, speedMps = 1.5,
        routeVersion = "v1", routeMeters = 400, routeOffsetMeters = 150.0,
    )
    private val route = NpcBotRouteDto(code = "lamp", version = "v1", points = corners.map { NpcRoutePointDto(it.lat, it.lng) })

    @Test
    fun npcBotsWalkTheirRoutes() = runBlocking {
        val t0 = monoNowMs()
        // Registering the bot at t0 makes t0 the start of its walk, and the distance check
        // measures from that time.
        walk.sync(listOf(bot), t0)
        walk.setRoute("lamp", route)
        bots.value = listOf(bot)
        val job = startSync()
        val npc = slot("lamp")
        assertEquals(PuckKind.NPC, npc.kind)
        assertEquals(CharacterPucksLayer.modelKey(npcAppearanceFor("lamplighter")), npc.model.id)
        // On the second side (heading north), not at the position the poll reported.
        val first = LatLng(npc.lat, npc.lng)
        // The puck must face north along the second side, within 0.5°. Its longitude must equal
        // the corner's, which puts it on that side.
        assertEquals(npcBearingDeg(corners[1], corners[2]).toFloat(), npc.headingTargetDeg, 0.5f)
        assertEquals(corners[1].lng, first.lng, 1e-6)
        val walked = Geo.distanceMeters(corners[1], first)
        // The 150 m offset minus the 100 m east side leaves 50 m up the north side at t0. Walking
        // adds 1.5 m/s, so 400 ms later the puck should be 50.6 m past the second corner, within 2
        // m.
        val expected = 50.0 + 1.5 * (monoNowMs() - t0) / 1000.0
        assertEquals(expected, walked, 2.0)
        // Half a second later the sync has walked it further along.
        withTimeout(5_000) { while (npc.lat == first.lat) delay(20) }
        assertTrue(Geo.distanceMeters(corners[1], LatLng(npc.lat, npc.lng)) > walked)
        job.cancel()
    }

    @Test
    fun npcBotsCanBeTapped() {
        val t0 = monoNowMs()
        walk.sync(listOf(bot), t0)
        walk.setRoute("lamp", route)
        val poses = HashMap<String, LatLng>()
        // No sync runs in this test. One tick at t0 fills the poses and tap targets directly,
        // which puts the bot 50 m along the north side.
        walk.tick(t0, 18.0, 0.0, NpcPoseSink { code, pose -> poses[code] = LatLng(pose.lat, pose.lng) })
        val at = poses.getValue("lamp")
        assertEquals(listOf("lamp"), walk.tapTargets.map { it.code })
        // A tap on the bot's body (just above its feet) picks it; one 60 m away picks nothing.
        val feet = view.mapboxMap.pixelForCoordinate(Point.fromLngLat(at.lng, at.lat))
        // Moving 20 px up from the feet pixel and converting back gives a map point on the bot's
        // body for npcBotTapAt.
        val onBody = view.mapboxMap.coordinateForPixel(feet.let { com.mapbox.maps.ScreenCoordinate(it.x, it.y - 20.0) })
        assertEquals("lamp", npcBotTapAt(view, onBody, walk.tapTargets))
        assertEquals(bot, walk.bot(npcBotTapAt(view, onBody, walk.tapTargets)!!))
        // At this latitude 0.0009° of longitude is about 61 m east, out of reach of the bot's tap
        // target.
        assertNull(npcBotTapAt(view, Point.fromLngLat(at.lng + 0.0009, at.lat), walk.tapTargets))
    }
}
