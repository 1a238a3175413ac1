package app.valrodex.app.ui.map

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.notifications.TourLiveService
import app.valrodex.app.notifications.TourNotifications
import app.valrodex.app.ui.map.arcore.RouteStartsState
import app.valrodex.app.ui.startup.StartupStep
import app.valrodex.app.ui.startup.StartupStepStatus
import app.valrodex.core.AppContainer
import app.valrodex.core.coop.CoopApiFactory
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.location.track.StepSample
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import app.valrodex.stub.server.Lobby
import app.valrodex.stub.server.Member
import app.valrodex.stub.server.Presence
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The map's view model as the map tab builds it (through its factory, on AppContainer's
 * repositories), against the server stand-in. Location comes from the platform LocationManager
 * (Robolectric's), reached through DeviceLocationProvider's legacy path: the device has no Play
 * services ([NoPlayServicesLocation]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NoPlayServicesLocation::class])
class MapHomeViewModelTest {
    private lateinit var server: GameServer
    private lateinit var app: Application
    private lateinit var container: AppContainer
    private lateinit var store: ViewModelStore
    private lateinit var userId: String
    /**
     * Read by the arAvailability lambda on each call rather than captured once, so a test could
     * change it after the view model exists; the tests shown leave it true.
     */
    private var arAvailable = true

    @Before
    fun setUp() {
        // The server must be running before its apiRoot is published, and that must happen before
        // the container or the coop client are built, so every client in the test talks to it.
        server = GameServer().start()
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        app = ApplicationProvider.getApplicationContext()
        // Without this grant and the enabled GPS provider, the legacy LocationManager path
        // delivers no fixes and every GPS-driven assertion would time out.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        container = AppContainer(app, CrashReportStore(app))
        // The returned id is the key for server.state.accounts lookups and is handed to the
        // factory as myUserId.
        userId = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow().userId }
        store = ViewModelStore()
    }

    @After
    fun tearDown() {
        // Clearing the store runs each view model's onCleared while the server is still up, so
        // uploads made on teardown still reach it.
        store.clear()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun loadsTheFindsAndTheRouteStarts() {
        moveTo(CASTLE)
        val vm = viewModel()
        until { vm.routeStartsState != RouteStartsState.LOADING && vm.collectibles.isNotEmpty() }

        assertEquals(setOf("f-fountain-park", "f-boulevard-owl", "f-saxon-fox"), vm.collectibles.map { it.id }.toSet())
        assertEquals(RouteStartsState.READY, vm.routeStartsState)
        assertEquals(listOf("r-old-town", "r-royal-route"), vm.routeStarts.map { it.routeId })
        // The Old Town loop starts at the castle, so its start pin carries the castle's latitude.
        assertEquals(CASTLE.first, vm.routeStarts.first().lat, 1e-9)
        assertEquals(listOf("Old Town loop", "Royal Route"), vm.routes.map { it.name })
        assertNull(vm.mapError)
    }

    @Test
    fun opensARouteAndReportsOneThatFailsToLoad() {
        val vm = viewModel()
        until { vm.routeStartsState != RouteStartsState.LOADING }
        vm.openRoute("r-old-town")
        until { vm.selectedRoute != null && !vm.routeLoading }

        assertEquals(3, vm.selectedRoute!!.stops.size)
        assertFalse(vm.followUser)
        val overview = vm.cameraCommand as RouteCameraCommand.Overview
        assertEquals("r-old-town", overview.routeId)
        // The opened route's detail reaches the AR route cache.
        until { vm.arRouteVersion > 0 }

        vm.openRoute("r-nowhere")
        until { !vm.routeLoading && vm.mapError != null }
        assertTrue(vm.mapError is MapMessage.RouteLoadFailed)
        // A failed load leaves the previously selected route in place rather than clearing it.
        assertEquals("r-old-town", vm.selectedRoute?.id)
    }

    @Test
    fun aTourIsStartedItsStopsCompleteByPuzzleAndByGpsAndAnotherIsAbandoned() {
        moveTo(CASTLE)
        val vm = viewModel()
        until { vm.routeStartsState != RouteStartsState.LOADING }
        vm.openRoute("r-old-town")
        until { vm.selectedRoute != null }
        var asked = false
        vm.startTour(hasLocationPermission = true) { asked = true }
        // The permission callback runs only when permission is missing, so with true passed it
        // must stay uncalled.
        until { !vm.tourBusy && vm.stats.value?.activeRun != null }
        assertFalse(asked)
        assertTrue(vm.followUser)
        // Starting at the first stop completes it: the Mermaid (a puzzle stop) is next.
        until { vm.stats.value?.activeRun?.currentStopPosition == 2 }

        vm.openPuzzleForCurrentStop()
        assertTrue(vm.showPuzzleDialog)
        assertEquals("What does the Mermaid hold in her raised hand?", vm.puzzlePrompt)
        vm.submitPuzzleAnswer("a shield")
        until { !vm.tourBusy && vm.mapError != null }
        // A wrong answer surfaces as an OperationFailed wrapping the server's 400 and leaves the
        // run at stop position 2.
        assertEquals(400, ((vm.mapError as MapMessage.OperationFailed).cause as ApiException).httpStatus)
        assertEquals(2, vm.stats.value?.activeRun?.currentStopPosition)
        vm.openPuzzleForCurrentStop()
        vm.submitPuzzleAnswer("Sword")
        until { vm.stats.value?.activeRun?.currentStopPosition == 3 }
        assertNull(vm.mapError)
        // Positions count from 1 and the focused index from 0, so after reaching position 3 the
        // focus is index 2, the last of three stops.
        assertEquals(2, vm.focusedStopIndex)

        // Walking to the Barbican completes the last stop by GPS, without a tap.
        moveTo(BARBICAN)
        // The looper clock has to move on each pass here; with idle alone, time-driven work
        // scheduled on the main looper would never fall due.
        until(advanceMs = 500) { vm.mapNotice == MapMessage.RouteCompleted }
        val runs = server.state.accounts.getValue(userId).runs
        assertEquals("completed", runs.single().status)

        vm.openRoute("r-royal-route")
        until { vm.selectedRoute?.id == "r-royal-route" }
        vm.startTour(hasLocationPermission = true) {}
        until { !vm.tourBusy && vm.stats.value?.activeRun?.routeId == "r-royal-route" }
        vm.exitTour()
        until { vm.mapNotice == MapMessage.RouteAbandoned }
        // runs is the same server list read before, so the second tour's run appears at its end.
        assertEquals("abandoned", runs.last().status)
    }

    @Test
    fun theLiveTourNotificationShowsTheRouteBeingWalked() {
        moveTo(CASTLE)
        val vm = viewModel()
        vm.openRoute("r-old-town")
        until { vm.selectedRoute != null }
        // The running app's live surface, as MainActivity starts it.
        TourNotifications.startSession(app)
        // startSession queued the service's start intent; building the service from that intent
        // mirrors how the system would launch it.
        val service = Robolectric.buildService(TourLiveService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        // Reads the foreground notification as "title: text" so each wait compares one string.
        fun shown() = shadowOf(shadowOf(service.get()).lastForegroundNotification).run { "$contentTitle: $contentText" }

        vm.startTour(hasLocationPermission = true) {}
        until { shown() == "Old Town loop: 1 of 3 stops done" }
        vm.openPuzzleForCurrentStop()
        vm.submitPuzzleAnswer("sword")
        until { shown() == "Old Town loop: 2 of 3 stops done" }
        vm.exitTour()
        // After the tour ends the service stays in the foreground with its generic text instead of
        // stopping.
        until { shown() == "Valrodex is running: Tap to return to the app." }
        service.destroy()
    }

    @Test
    fun findsAreCollectedByGpsNearThemAndByPuzzleAnswer() {
        moveTo(FOUNTAIN)
        val vm = viewModel()
        until { vm.collectibles.isNotEmpty() }
        vm.onCollectibleClick(vm.collectibles.first { it.id == "f-fountain-park" })
        // nearSelectedFind depends on fixes checked over time, so the clock is advanced until the
        // fountain fix counts as close.
        until(advanceMs = 500) { vm.nearSelectedFind }
        vm.collectSelectedFind("gps")
        until { vm.mapNotice == MapMessage.FindCollected("Fountain spirit") }
        // A successful collection also clears the selected point.
        assertNull(vm.selectedPoint)

        moveTo(OWL)
        vm.onCollectibleClick(vm.collectibles.first { it.id == "f-boulevard-owl" })
        // The owl find is collected from the answer alone, with no GPS collect call.
        vm.submitPuzzleAnswer("Wisla")
        until { vm.mapNotice == MapMessage.FindCollected("River owl") }
        // The order of keys shows the server keeps finds in the order they were collected.
        assertEquals(listOf("f-fountain-park", "f-boulevard-owl"), server.state.accounts.getValue(userId).finds.keys.toList())
    }

    @Test
    fun leadsToARouteStartReroutingAsTheUserWalksUntilArrival() {
        moveTo(CASTLE)
        val vm = viewModel()
        until { vm.routes.isNotEmpty() }
        val royal = vm.routes.first { it.id == "r-royal-route" }
        vm.leadToRoute(royal, hasLocationPermission = true) {}
        until { vm.approach != null }
        // The target is the Royal Route's first stop, labelled with the route's name.
        assertEquals(NavTarget(52.2432, 21.0151, NavLabel.RouteStart("Royal Route")), vm.approachTarget)
        assertTrue(vm.cameraCommand is RouteCameraCommand.Approach)
        // Path points are lng to lat, so the castle fix appears with its coordinates swapped.
        assertEquals(CASTLE.second to CASTLE.first, vm.approach!!.pathLngLat.first())
        // Once the approach flight is over the camera follows the user.
        advance(2_200)
        // 2.2 s on the looper clock covers the approach camera flight; only then does the camera
        // settle to Idle and follow the user.
        until { vm.followUser && vm.cameraCommand == RouteCameraCommand.Idle }

        moveTo(52.2450 to 21.0145)
        // Rerouting shows as the path now starting at the new fix.
        until(advanceMs = 1_000) { vm.approach?.pathLngLat?.first() == (21.0145 to 52.2450) }

        moveTo(52.24325 to 21.0151)
        // This fix is 0.00005° of latitude, about 5.6 m, from the target at 52.2432, 21.0151,
        // close enough to count as arrival.
        until(advanceMs = 1_000) { vm.approach == null }
        assertEquals(MapMessage.ApproachArrived, vm.mapNotice)
        assertNull(vm.approachTarget)

        var asked = false
        // Without permission, the request callback runs immediately and no approach starts.
        vm.leadToPoint(vm.collectibles.first(), hasLocationPermission = false) { asked = true }
        assertTrue(asked)
        assertEquals(MapMessage.LocationNeededForApproach, vm.mapError)
    }

    @Test
    fun nearbyPlayersAndCoopLobbyMembersBecomePucks() {
        // Sharing is enabled both in local settings and on the server, so the nearby-players query
        // returns others and this device's own presence is sent.
        container.userSettingsStore.setSharePosition(true)
        runBlocking { container.progressRepository.setSharePosition(true).getOrThrow() }
        // Server threads touch server.state, so the test edits it under the same lock.
        val other = synchronized(server.state) {
            server.state.newAccount("ewa@example.com", "walk-the-city", "user").apply {
                tag = "EWA1"
                sharePosition = true
                presence = Presence(52.2480, 21.0140, 90.0, server.state.now())
            }
        }
        synchronized(server.state) {
            val now = server.state.now()
            val lobby = Lobby("ABCDEF", null, null, other.id, 8, now, now.plusSeconds(3_600))
            lobby.status = "started"
            // The other member has a position near the castle, so a puck for them can appear; this
            // user's member entry starts without one.
            lobby.members[other.id] = Member(now).apply { lat = 52.2481; lng = 21.0141; updatedAt = now }
            lobby.members[userId] = Member(now)
            server.state.lobbies[lobby.code] = lobby
        }
        moveTo(CASTLE)
        val vm = viewModel()

        // Presence and lobby positions are polled, so the clock moves one second per pass until
        // both lists fill.
        until(advanceMs = 1_000) { vm.nearbyUsers.value.isNotEmpty() && vm.lobbyPucks.value.isNotEmpty() }
        assertEquals(listOf("EWA1"), vm.nearbyUsers.value.map { it.tag })
        val puck = vm.lobbyPucks.value.single()
        // Lobby pucks are keyed by "lobby-" plus the member's user id.
        assertEquals("lobby-${other.id}", puck.key)
        assertEquals(52.2481, puck.lat, 1e-9)
        // This device's position went to the lobby and to the presence list.
        assertEquals(CASTLE.first, server.state.lobbies.getValue("ABCDEF").members.getValue(userId).lat!!, 1e-9)
        // Both the lobby entry and the account's presence now hold the castle fix this device
        // reported.
        assertEquals(CASTLE.first, server.state.accounts.getValue(userId).presence!!.lat, 1e-9)
    }

    @Test
    fun theStartupOverlaySettlesItsStepsAndHides() {
        // startupShownOnce is static and outlives view models, so it is reset here or the overlay
        // could already count as shown by an earlier test.
        startupShownOnce().set(false)
        moveTo(CASTLE)
        val vm = viewModel()
        assertTrue(vm.startup.visible)
        // Map and player readiness are reported by the screen; the view model only settles those
        // steps once told.
        vm.onMapReady()
        vm.onPlayerLocated()
        until { vm.startup.steps.all { it.status.isResolved } }
        assertEquals(
            mapOf(
                StartupStep.Location to StartupStepStatus.Done,
                StartupStep.Map to StartupStepStatus.Done,
                StartupStep.Bots to StartupStepStatus.Done,
                StartupStep.Ar to StartupStepStatus.Done,
            ),
            vm.startup.steps.associate { it.step to it.status },
        )
        assertEquals(true, vm.arSupported)
        // Once every step is resolved, the overlay still needs looper time before it hides.
        until(advanceMs = 500) { !vm.startup.visible }

        // The overlay shows once per process.
        val again = ViewModelStore()
        // A new store forces a new view model, which still sees the static flag already set.
        assertFalse(viewModel(again).startup.visible)
        again.clear()
    }

    @Test
    fun theGpsOverlayStateFollowsFixesAndPermissionAnswers() {
        val vm = viewModel()
        // Five seconds with no fix leaves fixAgeMillis null while the waiting time grows to at
        // least four seconds.
        advance(5_000)
        assertNull(vm.gpsFixSnapshot.fixAgeMillis)
        assertTrue(vm.gpsFixSnapshot.waitingForFirstFixMs >= 4_000)

        // The first refusal keeps the retry idle; only a second refusal in a row marks it FAILED.
        vm.onGpsPermissionResult(false)
        assertEquals(GpsRetryState.IDLE, vm.gpsRetry)
        vm.onGpsPermissionResult(false)
        assertEquals(GpsRetryState.FAILED, vm.gpsRetry)

        // Granted with a fix at hand: the retry finds it and the overlay sees a fresh fix.
        moveTo(CASTLE)
        vm.onGpsPermissionResult(true)
        until(advanceMs = 500) { vm.gpsRetry == GpsRetryState.IDLE && vm.gpsFixSnapshot.fixAgeMillis != null }
        assertTrue(vm.gpsFixSnapshot.fixAgeMillis!! < 60_000)
        // Fixes streamed afterwards bring their accuracy.
        until(advanceMs = 1_000) { moveTo(CASTLE); vm.gpsFixSnapshot.accuracyMeters == 5.0 }
    }

    @Test
    fun backUnwindsOneLayerAtATime() {
        val vm = viewModel()
        vm.openRoute("r-old-town")
        until { vm.selectedRoute != null }
        val route = vm.selectedRoute!!
        // Tapping a stop both focuses it and raises the panel to Half.
        vm.onRouteStopClick(route.stops[1].point)
        assertEquals(1, vm.focusedStopIndex)
        assertEquals(RoutePanelAnchor.Half, vm.routePanelAnchor)

        assertTrue(vm.canHandleBack)
        vm.onBack()
        assertNull(vm.focusedStopIndex)
        assertTrue(vm.cameraCommand is RouteCameraCommand.Overview)
        assertEquals(RoutePanelAnchor.Half, vm.routePanelAnchor)
        vm.onBack()
        assertEquals(RoutePanelAnchor.Peek, vm.routePanelAnchor)
        assertNotNull(vm.selectedRoute)
        vm.onBack()
        assertNull(vm.selectedRoute)
        assertFalse(vm.followUser)
        // With nothing left open, the first back press returns the camera to following the user;
        // only then does back stop being handled.
        vm.onBack()
        assertTrue(vm.followUser)
        assertFalse(vm.canHandleBack)
    }

    @Test
    fun walkedDistanceIsCountedShownForTodayAndUploaded() {
        // Sums the account's walked metres across both nesting levels of the walked map.
        fun walked() = server.state.accounts.getValue(userId).walked.values.sumOf { it.values.sum() }
        fun walk(vm: MapHomeViewModel, steps: Int) {
            // The feed is set while a map view model is alive and cleared on teardown.
            val feed = DistanceHud.feed!!
            val t0 = SystemClock.elapsedRealtime()
            // Two steps per second, as the step sensor reports them.
            for (i in 0..steps / 20) feed.onDistanceStep(StepSample(totalSteps = i * 20L, timeMs = t0 + i * 10_000L))
        }
        // A short walk stays below the first report; it is uploaded when the map goes away.
        viewModel().also { walk(it, 60) }
        // The 60-step walk, about 43 m at the 0.72 m per step these assertions imply, stays below
        // the first report and is sent only when the store is cleared.
        store.clear()
        until { walked() == 43 }
        assertNull(DistanceHud.feed)

        store = ViewModelStore()
        val vm = viewModel()
        // A fresh view model starts from the server's today, which already includes the 43 m.
        until { DistanceHud.summary?.todayMeters?.toInt() == 43 }
        // 400 steps, about 288 m on top of the server's today; past 250 m the first report goes.
        walk(vm, 400)
        // 400 steps at 0.72 m give 288 m on top of the 43 m already walked today.
        assertEquals(43 + 288.0, DistanceHud.todayMeters!!, 1.0)
        // The report lands at the first 20-step sample past 250 m: 340 steps are 244.8 m, 360
        // steps are 259.2 m, so 259 m is uploaded.
        until { walked() == 43 + 259 }
        val summary = runBlocking { DistanceHud.refresh!!.invoke() }
        assertEquals(43 + 259, summary!!.todayMeters.toInt())
        // Calling refresh also replaces the summary the HUD holds.
        assertEquals(summary, DistanceHud.summary)
    }

    // --- helpers

    private fun viewModel(owner: ViewModelStore = store): MapHomeViewModel {
        val factory = MapHomeViewModel.factory(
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
        )
        // The provider keeps one instance per store, so repeated calls with the same store return
        // the same view model.
        return ViewModelProvider(owner, factory)[MapHomeViewModel::class.java]
    }

    private fun locationManager() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A fresh 5 m GPS fix at [at] (lat to lng). */
    private fun moveTo(at: Pair<Double, Double>) {
        shadowOf(locationManager()).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = at.first
                longitude = at.second
                accuracy = 5f
                // Both clocks are stamped, so age checks against either one see a fresh fix.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // Idling the main looper delivers the simulated fix to the listeners before moveTo
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the main looper's clock on by [ms], running what falls due. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (moving its clock on by [advanceMs] each pass) until [done], for at most 20 s. */
    private fun until(advanceMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The 20 s limit is wall-clock time, independent of how far the looper clock has been
            // advanced.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // What the Compose runtime does each frame: snapshot writes reach snapshotFlow readers.
            Snapshot.sendApplyNotifications()
            if (advanceMs > 0) advance(advanceMs) else shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives work on other threads, such as calls to the server, real time
            // to finish between passes.
            Thread.sleep(10)
        }
    }

    /**
     * The flag is a static field on MapHomeViewModel, so it is read with a null receiver after
     * opening access.
     */
    private fun startupShownOnce(): AtomicBoolean =
        MapHomeViewModel::class.java.getDeclaredField("startupShownOnce").apply { isAccessible = true }.get(null) as AtomicBoolean

    private companion object {
        /**
         * Each pair is latitude to longitude, the order moveTo expects.
         */
        val CASTLE = 52.2477 to 21.0137
        val BARBICAN = 52.2512 to 21.0089
        val FOUNTAIN = 52.2545 to 21.0112
        val OWL = 52.2437 to 21.0268
    }
}

/** A device without Play services: every fused-location call fails, so the platform providers serve. */
@Implements(LocationServices::class)
class NoPlayServicesLocation {
    companion object {
        /**
         * Every method of the returned client throws, so location code falls back to the platform
         * LocationManager.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            java.lang.reflect.Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, _ -> throw IllegalStateException("no Play services: ${method.name}") } as FusedLocationProviderClient
    }
}
