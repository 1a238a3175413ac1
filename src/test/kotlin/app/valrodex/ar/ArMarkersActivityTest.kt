/*
 * Drives the AR markers activity under Robolectric from the same entry point the map uses. Each
 * test registers a player on a fresh game server and asks ArMapEntry for a launch built from the
 * server's points and the royal route. It then starts the activity with the returned intent, feeds
 * GPS fixes and advances the main looper in small steps. Assertions read labels and debug lines
 * from the Compose semantics tree, find SceneView and MapView instances by walking the view tree,
 * and read the result the activity sets when it finishes. The static geometry list, the API-root
 * property, the server and every started controller are all reset in tearDown.
 */
package app.valrodex.ar

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ui.map.arcore.ArMapEntry
import app.valrodex.app.ui.map.arcore.PossessionPlan
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import com.google.ar.core.ArDevice
import com.google.ar.core.Mesh
import com.google.ar.core.Pose
import com.google.ar.core.StreetscapeGeometry
import com.mapbox.maps.MapView
import io.github.sceneview.SceneView
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The AR markers screen on the ARCore/SceneView stand-ins, opened the way the map opens it: the
 * server's finds and route through the map's AR entry into the activity's intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArMarkersActivityTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: GameServer
    private lateinit var container: AppContainer
    /**
     * Every controller a test builds is appended here, and tearDown is the only place they are
     * wound down.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // Runs first, before any activity is built, so this test's first composition already finds
        // the dispatcher rearmed.
        resetComposeMainDispatcher()
        server = GameServer().start()
        // Set before AppContainer is constructed, and cleared in tearDown so no later test sees
        // this server's root after the server stops.
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        container = AppContainer(app, CrashReportStore(app))
        // Registers a player so the container holds a session before points and routes are
        // fetched; getOrThrow turns a failed registration into a setup failure.
        runBlocking { container.authRepository.register("ar@example.com", "walk-the-city").getOrThrow() }
        // Together with the enabled GPS provider on the next line, every test starts with camera
        // and fine-location granted and a live GPS provider for stand() to feed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        // An activity left running keeps its compose loops going into the next test.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        // Lets destroy callbacks, and any compose work they post, drain on the main looper before
        // the shared state below is cleared.
        pass(100)
        // The geometry list is static on ArDevice, so a wall added by one test would otherwise
        // still occlude markers in the next.
        ArDevice.streetscapeGeometries.clear()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        // The server stops last, after the activities that may still call it have been destroyed.
        server.stop()
    }

    @Test
    fun aFindsArRequestOnTheMapOpensTheArScreenWithTheFindAndTheRouteStopsNearby() {
        // A device without ARCore gets the 2D camera instead.
        val without = openFromTheFoxSheet(SOUTH_40M)
        // With arSupported = null and no AR feature or ARCore package installed yet, the entry
        // falls back to the 2D plan and builds no intent.
        assertEquals(PossessionPlan.CAMERA_2D, without.plan)
        assertNull(without.intent)

        // From here the same call sees the AR feature and the installed package, and returns the
        // ARCORE plan together with an intent.
        installArCore()
        val launch = openFromTheFoxSheet(SOUTH_40M)
        assertEquals(PossessionPlan.ARCORE, launch.plan)
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call, so the markers are read from a fully resumed activity.
        val ar = Robolectric.buildActivity(ArMarkersActivity::class.java, launch.intent).setup().also { opened += it }
        // The royal route's first stop is the next one; its other stops lie beyond the 300 m radius.
        assertEquals(
            listOf("p-unknown-soldier" to "route_next", "f-saxon-fox" to "find"),
            ar.get().markers.map { it.id to it.variant },
        )
        assertTrue(ar.get().markers.single { it.id == "f-saxon-fox" }.collectible)
        // texts gathers both visible text and content descriptions, so this passes whether the
        // label is drawn or only announced.
        assertTrue("Wróć na mapę" in texts(ar))
    }

    @Test
    fun theMarkersArePlacedFromTheGeospatialPoseRefreshedAsThePlayerWalksAndHiddenBehindABuilding() {
        installArCore()
        // A wall 20 m north of the player, between it and the fox; the route stop lies east.
        ArDevice.streetscapeGeometries += StreetscapeGeometry(
            StreetscapeGeometry.Type.BUILDING,
            Mesh(
                FloatBuffer.wrap(floatArrayOf(-10f, -5f, -20f, 10f, -5f, -20f, 10f, 30f, -20f, -10f, 30f, -20f)),
                IntBuffer.wrap(intArrayOf(0, 1, 2, 0, 2, 3)),
            ),
            Pose.makeTranslation(0f, 0f, 0f),
        )
        // The wall is registered before the activity starts. Its quad spans x −10..10 and y −5..30
        // in the plane z = −20, which is 20 m wide and 35 m tall. Indices 0-1-2 and 0-2-3 make the
        // two triangles that the occlusion line counts below.
        val ar = Robolectric.buildActivity(ArMarkersActivity::class.java, openFromTheFoxSheet(SOUTH_40M).intent).setup().also { opened += it }
        // A fix too coarse to place anything.
        stand(SOUTH_40M, accuracyM = 45f)
        // 500 ms pass in 40 ms slices; the debug panel is then opened and given 100 ms to compose
        // before its lines are read.
        pass(500)
        click(ar, "debug ▴")
        pass(100)
        // With a 45 m accuracy the scene holds nothing and nothing is placed, out of zero
        // candidates.
        assertTrue(debugLine(ar, "w scenie: 0 | postawione 0 z 0"))

        stand(SOUTH_40M)
        pass(1000)
        // At the default 5 m accuracy, one second is enough to place both the route stop and the
        // fox. The anchor line counts both under its first kind with no failures, and the
        // occlusion line reports the wall's 2 triangles and one of the two markers hidden.
        assertTrue(debugLine(ar, "w scenie: 2 | postawione 2 z 2"))
        assertTrue(debugLine(ar, "kotwice: 2 ziemia, 0 WGS84, 0 błędów"))
        assertTrue(debugLine(ar, "okluzja: geometria budynków 1, trójkątów 2"))
        assertTrue(debugLine(ar, "okluzja: ukryte 1 z 2"))

        // 375 m east of the fox and 137 m from the route stop: the fox leaves the scene.
        stand(FOX_LAT, 21.0135)
        pass(1000)
        // Only the route stop stays within the radius. The fox is 0.0055° of longitude away, and
        // at latitude 52.241 a degree of longitude is about 111,195 × cos 52.241° ≈ 68,100 m,
        // which gives about 375 m.
        assertTrue(debugLine(ar, "w promieniu 300 m: 1"))
        assertTrue(debugLine(ar, "w scenie: 1 | postawione 1 z 1"))
    }

    @Test
    fun theCompassQualityChipsMiniMapAndProximitySignalsFollowThePlayer() {
        installArCore()
        val ar = Robolectric.buildActivity(ArMarkersActivity::class.java, openFromTheFoxSheet(SOUTH_40M).intent).setup().also { opened += it }
        // Facing due north; settle() gives several seconds of looper time for the compass, mini
        // map and proximity signal to catch up.
        stand(SOUTH_40M, bearingDeg = 0f)
        settle()
        // Heading and target both read 0° N, because the player stands due south of the fox on the
        // same longitude.
        assertTrue("Kompas: 0° N, cel 0° N" in texts(ar))
        // At the default 5 m accuracy no chip starting with GPS is shown; one appears below once
        // accuracy drops to 30 m.
        assertFalse(texts(ar).any { it.startsWith("GPS") })
        // The mini map is centred on the player's latitude, compared within 1e-6° (about 0.1 m).
        assertEquals(SOUTH_40M, miniMapCenter(ar), 1e-6)
        // Beep and buzz together: at 40 m a 58 ms buzz.
        assertEquals(58L, shadowOf(vibrator()).milliseconds)

        // 30 m further north, turned east, with a weaker fix.
        stand(SOUTH_10M, bearingDeg = 90f, accuracyM = 30f)
        settle()
        // Turning east changes only the heading to 90° E; the target stays 0° N because the fox is
        // still due north.
        assertTrue("Kompas: 90° E, cel 0° N" in texts(ar))
        assertTrue(texts(ar).any { it.startsWith("GPS") && "30" in it })
        assertEquals(SOUTH_10M, miniMapCenter(ar), 1e-6)
        // At 10 m instead of 40 m, the recorded buzz grows from 58 ms to 68 ms.
        assertEquals(68L, shadowOf(vibrator()).milliseconds)
    }

    @Test
    fun collectingTheFindInArReturnsToTheMapWithItCollectedAndTheSignalToggles() {
        installArCore()
        val ar = Robolectric.buildActivity(ArMarkersActivity::class.java, openFromTheFoxSheet(SOUTH_10M).intent).setup().also { opened += it }
        stand(SOUTH_10M)
        pass(500)
        // The three clicks unfold the detector's sound-and-vibration control, mute it, and open
        // the find, with a pause after each so compose can apply it.
        click(ar, "Dźwięk i wibracja wykrywacza: oba włączone, dotknij, aby rozwinąć")
        pass(300)
        click(ar, "Wycisz wykrywacz")
        pass(100)
        click(ar, "Otwórz")
        pass(100)

        // Opening the find finishes the activity with a result that ArMapEntry.resultOf parses;
        // the !! fails the test if resultOf returns null.
        assertTrue(ar.get().isFinishing)
        val result = ArMapEntry.resultOf(shadowOf(ar.get()).resultCode, shadowOf(ar.get()).resultIntent)!!
        assertEquals("f-saxon-fox", result.collectedId)
        // Muting turned sound off but left vibration on, and the expanded mini map passed in at
        // launch comes back unchanged.
        assertFalse(result.soundEnabled)
        assertTrue(result.vibrationEnabled)
        assertTrue(result.minimapExpanded)

        // The map collects what AR reports collected.
        runBlocking {
            // The test plays the map's part: it collects the reported id itself, at the player's
            // position, with method "ar".
            container.progressRepository.collectFind(result.collectedId!!, SOUTH_10M, FOX_LNG, "ar").getOrThrow()
        }
        assertTrue("f-saxon-fox" in container.progressRepository.collectedFindIds)
    }

    @Test
    fun arClosesWhenFullyHiddenButStaysWhenOnlyPaused() {
        installArCore()
        val ar = Robolectric.buildActivity(ArMarkersActivity::class.java, openFromTheFoxSheet(SOUTH_40M).intent).setup().also { opened += it }
        stand(SOUTH_40M)
        pass(500)

        // A pause without a stop leaves the activity running.
        ar.pause()
        pass(100)
        assertFalse(ar.get().isFinishing)

        ar.resume()
        pass(100)
        // Pause followed by stop finishes it. The result carries no collected id, and sound stays
        // on as it was launched.
        ar.pause().stop()
        pass(100)
        assertTrue(ar.get().isFinishing)
        val result = ArMapEntry.resultOf(shadowOf(ar.get()).resultCode, shadowOf(ar.get()).resultIntent)!!
        assertNull(result.collectedId)
        assertTrue(result.soundEnabled)
    }

    @Test
    fun theLightingDiagnosticShowsTheMarkersWithAndWithoutTheIbl() {
        // The diagnostic activity is built without an intent or ARCore.
        val diagnostic = Robolectric.buildActivity(ArLightingDiagnosticActivity::class.java).setup().also { opened += it }
        pass(100)
        // Destructuring takes the first two SceneViews in preorder. The first carries the indirect
        // light and the second has none, and each holds two child nodes.
        val (lit, unlit) = views<SceneView>(diagnostic.get().window.decorView)
        assertNotNull(lit.indirectLight)
        assertNull(unlit.indirectLight)
        assertEquals(2, lit.childNodes.size)
        assertEquals(2, unlit.childNodes.size)
        assertTrue(texts(diagnostic).containsAll(listOf("Z IBL (neutral_ibl.ktx)", "Bez IBL")))
    }

    /**
     * Robolectric empties the main looper between tests, and with it a dispatch that compose's main
     * dispatcher had posted while an earlier test still ran compose work; the dispatcher would then
     * wait for it forever and nothing would recompose. The dispatch is posted again.
     */
    private fun resetComposeMainDispatcher() {
        // AndroidUiDispatcher.Main is a coroutine context, and its interceptor element is the
        // dispatcher instance itself, so this patches the instance compose uses.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // The fields are private, so each is looked up by name and made accessible; a renamed
        // field makes this throw NoSuchFieldException.
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        // The flags are cleared while holding the dispatcher's own lock object.
        synchronized(field("lock").get(main)!!) {
            field("scheduledTrampolineDispatch").setBoolean(main, false)
            field("scheduledFrameDispatch").setBoolean(main, false)
        }
        // With both scheduled flags false, this empty dispatch makes the dispatcher schedule
        // itself afresh, and pass(100) lets that run.
        main.dispatch(EmptyCoroutineContext, Runnable {})
        pass(100)
    }

    private fun installArCore() {
        // Both the AR camera feature and an installed ARCore package are set; the first test opens
        // the entry once before calling this to get the 2D fallback.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
    }

    /** The player at [lat] (due south of the fox) opens AR from the fox's sheet: the map's AR entry with the server's finds and route. */
    private fun openFromTheFoxSheet(lat: Double): ArMapEntry.ArLaunch = runBlocking {
        // Points and route come from the server through the container's repositories, so the
        // launch holds what the server serves.
        val points = container.pointsRepository.listPoints().getOrThrow()
        val route = container.routesRepository.getRoute("r-royal-route").getOrThrow()
        // Only collectible points are passed, none of them collected. The route is active with no
        // stop completed, and the player stands at lat on the fox's longitude.
        ArMapEntry.open(
            app, createDefaultArExperience(), arSupported = null,
            collectibles = points.filter { it.kind == "collectible" }, collectedFindIds = emptySet(),
            routeStarts = emptyList(), activeRoute = route, completedStopPointIds = emptySet(),
            nextStopPointId = route.stops.last().point.id, fromLat = lat, fromLng = FOX_LNG,
            nearbyRouteStops = emptyList(), appearance = CharacterAppearance.default, darkUi = false,
            minimapExpanded = true, soundEnabled = true, vibrationEnabled = true,
        )
    }

    /** The device's GPS fix: [lat], [lng], facing [bearingDeg] (known to ±8°). */
    private fun stand(lat: Double, lng: Double = FOX_LNG, bearingDeg: Float = 0f, accuracyM: Float = 5f) {
        // Each call pushes one fix through the shadow LocationManager. The fix has 5 m accuracy
        // unless a test passes another value, and its bearing is known to within 8°.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                altitude = 100.0
                accuracy = accuracyM
                bearing = bearingDeg
                bearingAccuracyDegrees = 8f
                // Both the wall time and the elapsed-realtime stamp are taken at the moment of the
                // call, so every fix is current for the looper's clock.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    /** Lets [ms] of the device's time pass (camera frames, anchors, occlusion ticks). */
    private fun pass(ms: Long) {
        // Advancing in slices of at most 40 ms lets periodic work run between ticks instead of in
        // one jump; for example, pass(100) runs slices of 40, 40 and 20 ms.
        var left = ms
        while (left > 0) {
            val step = minOf(left, 40L)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            left -= step
        }
    }

    /** Several seconds of device time, with the wall-clock ticks of compose's own timers between. */
    private fun settle() = repeat(20) {
        // The real sleep lets compose's wall-clock timers fire. 20 rounds of 400 ms give 8 s of
        // looper time for about 0.9 s of real time.
        Thread.sleep(45)
        pass(400)
    }

    /**
     * The shadow of this vibrator records the last vibration's duration, which the compass test
     * reads as milliseconds.
     */
    private fun vibrator() = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    /**
     * single() fails the test unless exactly one MapView is in the window.
     */
    private fun miniMapCenter(ar: ActivityController<*>): Double =
        views<MapView>(ar.get().window.decorView).single().mapboxMap.cameraState.center.latitude()

    /**
     * Returns the views in depth-first preorder: each view comes before its children, and children
     * come in index order.
     */
    private fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Each compose host found in the view tree contributes its unmerged semantics nodes, so every
     * label is matched on the node that holds it.
     */
    private fun nodes(ar: ActivityController<out Activity>): List<SemanticsNode> =
        views<View>(ar.get().window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * A node's text spans and content descriptions both count as labels; a missing property
     * contributes an empty list.
     */
    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(ar: ActivityController<out Activity>): List<String> = nodes(ar).flatMap { it.labels() }

    /**
     * Matches a whole line of a multi-line text, so a line that is only a prefix of another does
     * not match.
     */
    private fun debugLine(ar: ActivityController<out Activity>, line: String): Boolean =
        texts(ar).any { text -> line in text.lines() }

    private fun click(ar: ActivityController<out Activity>, label: String) {
        // first() throws if no node carries the label; the loop then climbs to the nearest
        // ancestor that has a click action.
        var target: SemanticsNode? = nodes(ar).first { label in it.labels() }
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        // The !! fails the test when no ancestor is clickable or the click action has no lambda.
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private companion object {
        const val FOX_LAT = 52.241
        const val FOX_LNG = 21.008
        /**
         * One degree of latitude is taken as 111,195 m, so 40 m south is 40 / 111,195 ≈ 0.00036°
         * below the fox, and 10 m south is about 0.00009°.
         */
        const val SOUTH_40M = FOX_LAT - 40 / 111_195.0
        const val SOUTH_10M = FOX_LAT - 10 / 111_195.0
    }
}
