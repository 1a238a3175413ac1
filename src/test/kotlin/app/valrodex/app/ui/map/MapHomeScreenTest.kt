/*
 * Runs MapHomeScreen end to end under Robolectric: a registered account on a local GameServer, an
 * AppContainer from containerFor, GPS fixes pushed through the shadow LocationManager by moveTo,
 * and the MapView found in the activity's view tree. The compose clock never advances by itself:
 * show turns autoAdvance off, and every wait goes through until, which steps frames and the main
 * looper until a condition over the view model, the visible text, the camera or the marker layers
 * holds. Marker and puck layers are read by reflection from their hosts' private fields, and taps
 * and drags are dispatched as raw MotionEvents on the MapView.
 */
package app.valrodex.app.ui.map

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.app.ui.main.MainTabsScreen
import app.valrodex.app.ui.map.puck3d.FindMarkersLayer
import app.valrodex.app.ui.map.puck3d.RouteMarkersLayer
import app.valrodex.app.ui.testApp
import app.valrodex.ar.ArMarkersActivity
import app.valrodex.core.AppContainer
import app.valrodex.core.coop.CoopApiFactory
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.supportsAr
import app.valrodex.core.network.ServerConfig
import app.valrodex.puck3d.CharacterPucksLayer
import app.valrodex.puck3d.PuckKind
import app.valrodex.puck3d.PuckSlot
import app.valrodex.stub.server.GameServer
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The map screen as the map tab shows it: its view model from its factory on AppContainer against
 * the server stand-in, the stand-in map, and the device's location from LocationManager (a device
 * without Play services, [NoPlayServicesLocation]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NoPlayServicesLocation::class], qualifiers = "w400dp-h1000dp")
class MapHomeScreenTest {
    /**
     * An activity-backed rule, so tests can reach compose.activity for started activities,
     * activity results, permission results and the back dispatcher.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = composeRuleChain(compose)

    private lateinit var server: GameServer
    private lateinit var container: AppContainer
    private lateinit var userId: String
    private lateinit var vm: MapHomeViewModel
    /**
     * Read by the arAvailability lambda each time the view model asks, so the AR tests set it
     * before show.
     */
    private var arAvailable = false

    @Before
    fun setUp() {
        server = GameServer().start()
        container = containerFor(server)
        // The user id keys the server's accounts map that the assertions read.
        userId = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow().userId }
        shadowOf(testApp()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        // With the GPS provider enabled, fixes from moveTo reach the app's LocationManager
        // listeners.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        // System properties are JVM-wide, so the API root is cleared before the next test.
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun theOwnPuckIsFollowedRecenteredAndTurnedNorth() {
        moveTo(CASTLE)
        show()
        // The puck can exist before it has a position, so hasPosition is checked before its
        // coordinates; 1 m is the allowed gap.
        until { ownPuck()?.let { it.hasPosition && near(it.lat to it.lng, CASTLE, 1.0) } == true }
        // The player walks on; the puck goes along and the camera follows it.
        moveTo(MERMAID)
        until { near(ownPuck()!!.lat to ownPuck()!!.lng, MERMAID, 1.0) && near(camera(), MERMAID, 3.0) }
        assertTrue(vm.followUser)

        // A pan leaves the player behind; the location tile brings the camera back.
        drag(200f, 500f, 200f, 200f)
        assertFalse(vm.followUser)
        // The camera has to get over 50 m from the Mermaid, so the recentre below has to move it
        // back.
        until { !near(camera(), MERMAID, 50.0) }
        // Tapping My location turns following back on and recentres on the player.
        compose.onNodeWithContentDescription("My location").tap()
        until { vm.followUser && near(camera(), MERMAID, 3.0) }

        // Turned away from north, the compass turns the map back.
        mapView().mapboxMap.setCamera(CameraOptions.Builder().bearing(120.0).build())
        compose.onNodeWithContentDescription("Point north").tap()
        // The modulo accepts a bearing of 0 or 360 alike.
        until { mapView().mapboxMap.cameraState.bearing % 360.0 == 0.0 }
    }

    @Test
    fun findsAndRouteStartsAreDrawnAsMarkers() {
        moveTo(CASTLE)
        show()
        // Both layers are polled until their hosts have markers; a missing host counts as empty.
        until { hostMarkers(FIND_LAYER).isNotEmpty() && hostMarkers(ROUTE_LAYER).isNotEmpty() }
        assertEquals(setOf("f-fountain-park", "f-boulevard-owl", "f-saxon-fox"), hostMarkers(FIND_LAYER).map { it.field<String>("id") }.toSet())
        // Route starts are keyed r: plus the route id and sorted, since their order in the host is
        // not asserted.
        assertEquals(listOf("r:r-old-town", "r:r-royal-route"), hostMarkers(ROUTE_LAYER).map { it.field<String>("key") }.sorted())

        // With a route open the route layer shows its stops instead, the first one done after the start.
        compose.runOnIdle { vm.openRoute("r-old-town") }
        until { hostMarkers(ROUTE_LAYER).any { it.field<String>("key").startsWith("s:") } }
        // Stops are keyed s: plus the point id, in route order, the first marked first and the
        // rest stop.
        assertEquals(
            listOf("s:p-castle-square" to "first", "s:p-market-mermaid" to "stop", "s:p-barbican" to "stop"),
            hostMarkers(ROUTE_LAYER).map { it.field<String>("key") to it.field<String>("state") },
        )
    }

    @Test
    fun aFindIsTappedAndCollectedByGpsOrByPuzzleOrLedTo() {
        moveTo(FOUNTAIN)
        show()
        until { vm.collectibles.isNotEmpty() }
        // Taps the map where the fountain is drawn, which selects its find and opens its sheet.
        tapMap(FOUNTAIN)
        compose.onAllNodesWithText("Fountain spirit").onFirst().assertIsDisplayed()
        until { vm.nearSelectedFind }
        // Collect is tapped once the view model reports the player near the selected find.
        compose.onNodeWithText("Collect").tap()
        until { text("Collected: Fountain spirit") }
        // text() matches whole strings, so this checks the bare name is gone while the Collected
        // notice stays.
        assertFalse(text("Fountain spirit"))

        moveTo(OWL)
        // The camera is waited for so the owl's pixel, computed by tapMap, lies at the centre of
        // the view.
        until { near(camera(), OWL, 3.0) }
        tapMap(OWL)
        until { vm.nearSelectedFind }
        compose.onNodeWithText("Solve the puzzle and collect").tap()
        // The one editable field on screen takes the answer; onNode fails if there is more than
        // one.
        compose.onNode(hasSetTextAction()).performTextInput("Wisla")
        compose.onNodeWithText("Check").tap()
        until { text("Collected: River owl") }
        // The keys are compared as a list, so the server has to keep them in collection order.
        assertEquals(listOf("f-fountain-park", "f-boulevard-owl"), server.state.accounts.getValue(userId).finds.keys.toList())

        // A find too far to collect: the sheet leads there.
        moveTo(52.2421 to 21.0080)
        until { near(camera(), 52.2421 to 21.0080, 3.0) }
        tapMap(FOX)
        compose.onAllNodesWithText("Garden fox").onFirst().assertIsDisplayed()
        compose.onNodeWithText("Navigate").tap()
        until { vm.approach != null }
        // The approach target carries the fox's coordinates and a point label with its name.
        assertEquals(NavTarget(FOX.first, FOX.second, NavLabel.Point("Garden fox")), vm.approachTarget)
        compose.onNodeWithText("Way to the start").assertIsDisplayed()
    }

    @Test
    fun aCameraFindOpensTheArScreenAndIsCollectedWithWhatItReturns() {
        // The AR camera feature and an installed com.google.ar.core package are set up along with
        // arAvailable before the screen opens.
        shadowOf(testApp().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true)
        shadowOf(testApp().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        arAvailable = true
        moveTo(FOX)
        // The fox is handed over from the journal: its sheet opens.
        var consumed = false
        // The pending find is handed in as from the journal; onConsumed records that the screen
        // took it.
        show(pendingFind = "f-saxon-fox") { consumed = true }
        // Each pass also runs the main looper 500 ms further.
        until(advanceMs = 500) { vm.selectedPoint?.id == "f-saxon-fox" && vm.nearSelectedFind }
        assertTrue(consumed)
        compose.onNodeWithText("Collect with the camera").tap()
        // The collect click started an activity for result; its component must be
        // ArMarkersActivity.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(ArMarkersActivity::class.java.name, started.intent.component?.className)
        // The AR screen comes back with the fox opened there.
        compose.runOnIdle {
            shadowOf(compose.activity).receiveResult(
                started.intent, Activity.RESULT_OK, Intent().putExtra(ArMarkersActivity.EXTRA_COLLECTED_ID, "f-saxon-fox"),
            )
        }
        until { text("Collected: Garden fox") }
        assertTrue("f-saxon-fox" in server.state.accounts.getValue(userId).finds)
    }

    @Test
    fun aGpsOnlyFindReturnedByTheCameraIsCollectedByGps() {
        shadowOf(testApp().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true)
        shadowOf(testApp().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        arAvailable = true
        moveTo(FOX)
        show(pendingFind = "f-saxon-fox")
        until(advanceMs = 500) { vm.nearSelectedFind }
        compose.onNodeWithText("Collect with the camera").tap()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // With the camera open the player walks to the fountain; its spirit is collected there.
        moveTo(FOUNTAIN)
        compose.runOnIdle {
            shadowOf(compose.activity).receiveResult(
                started.intent, Activity.RESULT_OK, Intent().putExtra(ArMarkersActivity.EXTRA_COLLECTED_ID, "f-fountain-park"),
            )
        }
        until { text("Collected: Fountain spirit") }
    }

    @Test
    fun aFindWhoseArEntryIsNullIsCollectedByGps() {
        // An ar entry that is JSON null, rather than missing, must still count as unsupported.
        val find = PointDto(id = "f", name = "F", lat = 0.0, lng = 0.0, kind = "collectible", payload = buildJsonObject { put("ar", JsonNull) })
        assertFalse(find.supportsAr())
    }

    @Test
    fun aRouteIsLedToStartedCompletedAbandonedAndShared() {
        // About 0.0011° south of the castle, some 124 m away, far enough that the way there is
        // navigated.
        moveTo(52.2466 to 21.0140)
        show()
        until { hostMarkers(ROUTE_LAYER).isNotEmpty() }
        // The castle is the first stop of Old Town loop, where its start marker is drawn.
        tapMap(CASTLE)
        // The tapped route is fetched from the server before its panel shows.
        until { text("Old Town loop") }
        compose.onNodeWithText("Old Town loop").assertIsDisplayed()
        compose.onNodeWithText("Navigate").tap()
        until { vm.approach?.toRouteId == "r-old-town" }
        compose.onNodeWithText("To Old Town loop").assertIsDisplayed()

        // At the start the way ends and the tour can start; its first stop is done at once.
        moveTo(CASTLE)
        until(advanceMs = 500) { vm.approach == null && vm.nearNextStop }
        // The panel opens to show the tour controls.
        compose.onNodeWithText("Old Town loop").tap()
        compose.onNodeWithText("Start route").tap()
        // Position 2 means the first stop was done on start; tourBusy false means the start
        // request is over.
        until { vm.stats.value?.activeRun?.currentStopPosition == 2 && !vm.tourBusy }
        // The Mermaid asks a puzzle.
        moveTo(MERMAID)
        until(advanceMs = 500) { vm.nearNextStop }
        compose.onNodeWithText("Old Town loop").tap()
        compose.onNodeWithText("Complete stop").tap()
        // Complete stop on this stop opens its question instead of finishing the stop.
        compose.onNodeWithText("What does the Mermaid hold in her raised hand?").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("Sword")
        compose.onNodeWithText("Check").tap()
        // The right answer moves the run on to its third stop.
        until { vm.stats.value?.activeRun?.currentStopPosition == 3 }
        // The Barbican completes by GPS on arrival.
        moveTo(BARBICAN)
        until(advanceMs = 500) { text("Route completed. Well done!") }
        // The account's only run is the finished one.
        assertEquals("completed", server.state.accounts.getValue(userId).runs.single().status)

        // Another route is started and abandoned.
        moveTo(PALACE)
        compose.runOnIdle { vm.openRoute("r-royal-route") }
        // Opened by id, then the next stop must be in reach before Start route is tapped.
        until(advanceMs = 500) { vm.selectedRoute?.id == "r-royal-route" && vm.nearNextStop }
        compose.onNodeWithText("Royal Route").tap()
        compose.onNodeWithText("Start route").tap()
        // Once its first stop is done the panel is back at its peek.
        until { vm.stats.value?.activeRun?.routeId == "r-royal-route" && !vm.tourBusy }
        compose.onNodeWithText("Royal Route").tap()
        // Its overview shares a link to it.
        compose.onNodeWithText("Share route").tap()
        // The share goes out through a chooser; the actual send intent sits in its EXTRA_INTENT.
        val shared = shadowOf(testApp()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("Walk Royal Route with me: ${routeShareUrl("r-royal-route")}", shared.getStringExtra(Intent.EXTRA_TEXT))
        compose.onAllNodesWithText("Abandon route").onFirst().tap()
        until { text("Route abandoned.") }
        // The abandoned run is the last one, after the completed Old Town run.
        assertEquals("abandoned", server.state.accounts.getValue(userId).runs.last().status)
    }

    @Test
    fun theOwnCharacterOpensTheProfileWhoseActiveRouteOpensOnTheMap() {
        val here = 52.2466 to 21.0140
        // A run is started on the server before any screen exists, so the profile finds it going
        // on.
        runBlocking { container.progressRepository.startRun("r-old-town", CASTLE.first, CASTLE.second).getOrThrow() }
        moveTo(here)
        container.userSettingsStore.setMapTourCompleted(true)
        // Turned off here as well, because this test composes MainTabsScreen itself instead of
        // calling show.
        compose.mainClock.autoAdvance = false
        // The map as the main tabs show it, with their account screens.
        compose.setContent {
            var route by remember { mutableStateOf<String?>(null) }
            MainTabsScreen(
                container, PlayerCharacter(userId, "Ola", CharacterGender.Other), container.authRepository.session.value!!,
                route, { route = null }, { route = it }, null, {}, {}, null, {}, {}, {}, {}, {},
            )
        }
        // vm is never set in this test, so a timeout here prints the root semantics tree instead
        // of view model state.
        until(advanceMs = 200) { !text("Getting ready") && ownPuck()?.let { near(it.lat to it.lng, here, 1.0) } == true && near(camera(), here, 3.0) }
        // Tapping where the own puck stands must bring up Profile and stats.
        tapMap(here)
        until { text("Profile and stats") }
        compose.onNodeWithText("Profile and stats").tap()
        // The profile, with the route going on; it opens on the map.
        until { text("Profile") && text("Continue route") }
        compose.onNodeWithText("Continue route").tap()
        // Old Town loop has three stops; the substring match finds its summary while the profile
        // and its entry are gone.
        until { text("3 stops", substring = true) && !text("Continue route") && !text("Profile and stats") }
    }

    @Test
    fun withoutAConnectionTheWayIsHandedToANavigationApp() {
        moveTo(52.2450 to 21.0145)
        show()
        until { vm.routes.isNotEmpty() }
        compose.runOnIdle { vm.openRoute("r-royal-route") }
        until { vm.selectedRoute != null }
        // Stopping the server after the route loaded leaves Navigate without a connection.
        server.stop()
        compose.onNodeWithText("Navigate").tap()
        // Navigate fails and the map error asks for an outside navigation app.
        until { vm.mapError is MapMessage.ApproachNeedsExternal }
        compose.onAllNodesWithText("Open navigation app").onFirst().tap()
        val chooser = shadowOf(testApp()).nextStartedActivity
        val geo = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, geo.action)
        // Latitude then longitude, repeated in q with the label percent-encoded, %20 for each
        // space.
        assertEquals("geo:$PALACE_LAT,$PALACE_LNG?q=$PALACE_LAT,$PALACE_LNG(Start%20of%20Royal%20Route)", geo.dataString)
    }

    @Test
    fun aBotHandedOverIsShownAndGivesAGiftNearby() {
        // The bot is found by its code in the entry's text; botPlace reads its position under the
        // state lock as latitude then longitude.
        val seller = server.state.bots.first { it["code"].toString().contains("bot-flower-seller") }
        val place = synchronized(server.state) { server.state.botPlace(seller) }
        moveTo(place[0] to place[1])
        var consumed = false
        // The handed-over bot is focused on the map, which turns following off.
        show(pendingBot = "bot-flower-seller") { consumed = true }
        // The bot's name shows once the handed-over bot is focused.
        until { text("Flower seller", substring = true) }
        assertTrue(consumed)
        // Focusing the bot stopped following; back on the player, the gift is in reach.
        assertFalse(vm.followUser)
        compose.onNodeWithContentDescription("My location").tap()
        until { text("Poproś o dar") }
        // The gift's button is awaited by its label, then tapped; its result text follows.
        compose.onNodeWithText("Poproś o dar").tap()
        until { text("Dar: Golden lantern ✓") }
        // The gift lands as a find on the account.
        assertTrue("f-gift-lantern" in server.state.accounts.getValue(userId).finds)
        compose.onNodeWithText("Zamknij").tap()
        assertFalse(text("Zamknij"))
    }

    @Test
    fun withoutLocationTheOverlayAsksForItAndTheChipShowsTheFix() {
        // Both location permissions are taken away after setUp granted them.
        shadowOf(testApp()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        show()
        until(advanceMs = 500) { text("Location is not allowed") }
        // The GPS chip says so too.
        assertTrue(text("no access"))
        compose.onNodeWithText("Allow location").tap()
        // The shadow records the request the button made; its code and permissions are echoed back
        // below.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // The user allows it; the phone knows where it is.
        shadowOf(testApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        moveTo(CASTLE)
        compose.runOnIdle {
            // The result is delivered by hand on the UI thread, with both entries granted.
            compose.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED),
            )
        }
        // Both the overlay and the chip's no access text must go after the grant.
        until(advanceMs = 500) { !text("Location is not allowed") && !text("no access") }
        // Walking on, the map's own updates now run: the chip shows a weak fix's accuracy.
        moveTo(CASTLE, accuracy = 35f)
        until { text("±35 m") }
    }

    @Test
    fun theMapTourShowsOnceUntilFinished() {
        moveTo(CASTLE)
        // tourDone false makes show leave the map tour pending.
        show(tourDone = false)
        assertTrue(text("You are here"))
        // The first step and four Next taps reach the last step, the one with Got it.
        repeat(4) { compose.onNodeWithText("Next").tap() }
        assertTrue(text("Your account"))
        compose.onNodeWithText("Got it").tap()
        assertFalse(text("Your account"))
        // Finishing the tour persists mapTourCompleted in the settings store.
        assertTrue(container.userSettingsStore.current().mapTourCompleted)
    }

    @Test
    fun todaysWalkShowsOnTheHud() {
        val sensors = shadowOf(testApp().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        // A step counter is added only in this test, before the screen opens.
        sensors.addSensor(stepCounter)
        moveTo(CASTLE)
        show()
        var steps = 10_000f
        // Readings 10000 through 10360 over 13 events: 360 steps, or 259.2 m, which the HUD shows
        // as 0.3 km.
        repeat(13) {
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(steps)).build(),
            )
            steps += 30f
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        }
        // 360 steps at the 0.72 m stride.
        until { text("0.3 km") }
    }

    @Test
    fun backUnwindsAHandedOverRouteOneLayerAtATime() {
        moveTo(CASTLE)
        var consumed = false
        // A route handed over from elsewhere; onConsumed records the handover.
        show(pendingRoute = "r-old-town") { consumed = true }
        until { vm.selectedRoute != null }
        assertTrue(consumed)
        compose.onNodeWithText("Old Town loop").tap()
        // Browse stops (3) lists Old Town loop's three stops, Castle Square among them.
        compose.onNodeWithText("Browse stops (3)").tap()
        compose.onNodeWithText("Castle Square").assertIsDisplayed()

        // Each back undoes one layer: the focused stop, then the expanded panel, then the route,
        // then following is back on and nothing is left to handle.
        back()
        assertNull(vm.focusedStopIndex)
        compose.onNodeWithText("Browse stops (3)").assertIsDisplayed()
        back()
        assertEquals(RoutePanelAnchor.Peek, vm.routePanelAnchor)
        back()
        assertNull(vm.selectedRoute)
        assertFalse(text("Old Town loop"))
        back()
        assertTrue(vm.followUser)
        assertFalse(vm.canHandleBack)
    }

    // --- helpers

    private fun show(
        tourDone: Boolean = true,
        pendingRoute: String? = null,
        pendingBot: String? = null,
        pendingFind: String? = null,
        onConsumed: () -> Unit = {},
    ) {
        // Set before composing, so the tour is shown or not from the first frame.
        container.userSettingsStore.setMapTourCompleted(tourDone)
        // With autoAdvance off, only frames and until move the compose clock.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            vm = viewModel(
                factory = MapHomeViewModel.factory(
                    pointsRepository = container.pointsRepository,
                    routesRepository = container.routesRepository,
                    routingRepository = container.routingRepository,
                    progressRepository = container.progressRepository,
                    locationProvider = container.locationProvider,
                    userSettingsStore = container.userSettingsStore,
                    coopApi = CoopApiFactory.create(container.tokenStore, ServerConfig.apiRoot),
                    authRepository = container.authRepository,
                    myUserId = userId,
                    api = container.api,
                    arAvailability = { arAvailable },
                ),
            )
            // Each handed-over value is remembered so its consume callback can clear it; all three
            // share the one onConsumed.
            var route by remember { mutableStateOf(pendingRoute) }
            var bot by remember { mutableStateOf(pendingBot) }
            var find by remember { mutableStateOf(pendingFind) }
            MapHomeScreen(
                vm, container.userSettingsStore, CharacterAppearance(),
                route, { route = null; onConsumed() }, bot, { bot = null; onConsumed() }, find, { find = null; onConsumed() },
            )
        }
        // The startup overlay (shown once per process) goes once its steps are settled and it has faded.
        until(advanceMs = 200) { !vm.startup.visible && !text("Getting ready") }
    }

    /** Moves the clocks on by [ms], a frame at a time: the compose frame clock and the main looper. */
    private fun frames(ms: Long) {
        // Steps of 16 ms, so a length that is not a multiple rounds up: 48 gives 3 frames, 50
        // would give 4.
        var left = ms
        while (left > 0) {
            compose.mainClock.advanceTimeBy(16)
            // The looper gets the same 16 ms, so Handler posts and the frame clock stay in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            left -= 16
        }
    }

    /** Runs frames (and the main looper [advanceMs] further each pass) until [done], for at most 30 s. */
    private fun until(advanceMs: Long = 0, done: () -> Boolean) {
        // A wall-clock deadline, since the test clocks only move when this loop moves them.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                // The failure message dumps view model state when vm exists, otherwise the whole
                // semantics tree.
                if (!::vm.isInitialized) {
                    // The main tabs make their own view model.
                    "timed out waiting\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
                } else {
                    "timed out waiting: approach=${vm.approach != null} near=${vm.nearNextStop}/${vm.nearSelectedFind} follow=${vm.followUser} " +
                        "error=${vm.mapError} notice=${vm.mapNotice} route=${vm.selectedRoute?.id} run=${vm.stats.value?.activeRun} " +
                        "camera=${camera()} startup=${vm.startup.visible} gps=${vm.gpsRetry}/${vm.gpsFixSnapshot}\n" + compose.onRoot().printToString()
                }
            }
            // Four frames per pass, then the optional extra looper time.
            frames(64)
            if (advanceMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            // A short real sleep lets work on other threads, such as server requests, make
            // progress.
            Thread.sleep(5)
        }
        // A frame more, so what changed is composed and laid out.
        frames(48)
        compose.waitForIdle()
    }

    /** A click, then a frame so what it changed is composed. */
    private fun SemanticsNodeInteraction.tap() {
        performClick()
        frames(48)
        compose.waitForIdle()
    }

    /**
     * Exact match by default, over all semantics nodes, whether shown on screen or not.
     */
    private fun text(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun back() {
        // Goes through the activity's OnBackPressedDispatcher, so the last enabled back callback
        // the screen registered takes it.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        frames(64)
        compose.waitForIdle()
    }

    /**
     * The !! fails the test if no MapView is in the window yet.
     */
    private fun mapView(): MapView = findMap(compose.activity.window.decorView)!!

    /**
     * Depth-first over the view tree, returning the first MapView found.
     */
    private fun findMap(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }

    /**
     * As latitude to longitude, the same order the place constants use.
     */
    private fun camera(): Pair<Double, Double> =
        mapView().mapboxMap.cameraState.center.let { it.latitude() to it.longitude() }

    /**
     * Distance by Geo.distanceMeters, compared inclusively against the limit.
     */
    private fun near(a: Pair<Double, Double>, b: Pair<Double, Double>, meters: Double) =
        Geo.distanceMeters(LatLng(a.first, a.second), LatLng(b.first, b.second)) <= meters

    /**
     * Null until the style has loaded, or while no custom layer has that id.
     */
    private fun layerHost(id: String): Any? =
        mapView().mapboxMap.style?.customLayers()?.firstOrNull { it.id == id }?.host

    /** The player's own puck as the pucks layer draws it. */
    private fun ownPuck(): PuckSlot? =
        layerHost(CharacterPucksLayer.DEFAULT_LAYER_ID)?.field<List<PuckSlot>>("slots")?.firstOrNull { it.kind == PuckKind.OWN }

    /** The markers a marker layer host draws (its private list). */
    private fun hostMarkers(id: String): List<Any> {
        val host = layerHost(id) ?: return emptyList()
        // getDeclaredField only sees fields declared on the host's own class, not inherited ones.
        return host.javaClass.getDeclaredField("markers").apply { isAccessible = true }.get(host) as List<Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** A finger down and up on the map where it shows [at]. */
    private fun tapMap(at: Pair<Double, Double>) {
        // Point.fromLngLat takes longitude first, so the pair is swapped here.
        val pixel = mapView().mapboxMap.pixelForCoordinate(Point.fromLngLat(at.second, at.first))
        compose.runOnIdle {
            val t = SystemClock.uptimeMillis()
            // Down and up at the same pixel, 50 ms apart.
            mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pixel.x.toFloat(), pixel.y.toFloat(), 0))
            mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pixel.x.toFloat(), pixel.y.toFloat(), 0))
        }
        frames(64)
        compose.waitForIdle()
    }

    /** A one-finger drag across the map (view pixels). */
    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        compose.runOnIdle {
            val t = SystemClock.uptimeMillis()
            mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            for (i in 1..10) {
                // Ten moves 16 ms apart, each a tenth further: for 500 to 200 the y goes 470, 440,
                // and so on down to 200.
                val f = i / 10f
                mapView().dispatchTouchEvent(
                    MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, 0),
                )
            }
            // The up comes at 200 ms, 40 ms after the last move.
            mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0))
        }
        frames(64)
        compose.waitForIdle()
    }

    private fun locationManager() = testApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A fresh GPS fix at [at] (lat to lng). */
    private fun moveTo(at: Pair<Double, Double>, accuracy: Float = 5f) {
        shadowOf(locationManager()).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = at.first
                longitude = at.second
                this.accuracy = accuracy
                // Both wall time and elapsed realtime are stamped now, so the fix carries the
                // current time on either clock.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    private companion object {
        const val FIND_LAYER = FindMarkersLayer.DEFAULT_LAYER_ID
        const val ROUTE_LAYER = RouteMarkersLayer.DEFAULT_LAYER_ID
        /**
         * Kept as separate constants because the geo URI assertion writes them out one by one.
         */
        const val PALACE_LAT = 52.2432
        const val PALACE_LNG = 21.0151
        val PALACE = PALACE_LAT to PALACE_LNG
        val CASTLE = 52.2477 to 21.0137
        val MERMAID = 52.2497 to 21.0122
        val BARBICAN = 52.2512 to 21.0089
        val FOUNTAIN = 52.2545 to 21.0112
        val OWL = 52.2437 to 21.0268
        val FOX = 52.2410 to 21.0080
    }
}
