package app.valrodex.app.ui.map

import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.valrodex.app.notifications.TourNotifications
import app.valrodex.app.ui.coop.CoopLobbyPucks
import app.valrodex.app.ui.coop.CoopTrackRules
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.arcore.ArEntryDecision
import app.valrodex.app.ui.map.arcore.ArRouteCache
import app.valrodex.app.ui.map.arcore.ArRouteInputs
import app.valrodex.app.ui.map.arcore.RouteStartsRefresh
import app.valrodex.app.ui.map.arcore.RouteStartsState
import app.valrodex.app.ui.startup.StartupRules
import app.valrodex.app.ui.startup.StartupState
import app.valrodex.app.ui.startup.StartupStep
import app.valrodex.app.ui.startup.StartupStepStatus
import app.valrodex.core.coop.CoopApi
import app.valrodex.core.coop.CoopPositionRequest
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.data.withAuthRetry
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.location.LocationWarmup
import app.valrodex.core.location.track.ActivityState
import app.valrodex.core.location.track.DistanceClient
import app.valrodex.core.location.track.DistanceSummaryDto
import app.valrodex.core.location.track.DistanceTracker
import app.valrodex.core.location.track.DistanceUploader
import app.valrodex.core.location.track.LocationFix
import app.valrodex.core.location.track.StepSample
import app.valrodex.core.location.track.TrackMode
import app.valrodex.core.model.ApproachRoute
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.RouteRunDto
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.model.unlockRules
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.settings.TravelMode
import app.valrodex.core.settings.UserSettingsStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Default city for the startup map context.
internal const val STARTUP_CITY = "warsaw"

// FIND-ON-MAP: poll interval while waiting for the selected POI to load.
private const val FIND_FOCUS_POLL_MS = 300L

// FIND-ON-MAP: max wait for the selected POI to load into the viewport.
private const val FIND_FOCUS_WAIT_MS = 20_000L

// NAV: reroute only after the user moved this far since the last route request.
private const val REROUTE_MIN_MOVE_METERS = 10.0

// NAV: but never request more often than this while moving.
private const val REROUTE_INTERVAL_MS = 4_000L

// NAV: inline banner auto-hide window.
private const val NOTICE_AUTO_HIDE_MS = 4_000L

// NAV ARRIVED: straight-line distance to the next stop that counts as arrival.
private const val APPROACH_ARRIVAL_METERS = 20.0

// STARTUP ORDERING: how long startup waits for the location fix before falling
// back, and the overall startup deadline.
private const val STARTUP_PUCK_GRACE_MS = 4_000L
/**
 * With these values, falling back after the 4 s location grace still leaves 8 s before the 12 s
 * startup deadline.
 */
private const val STARTUP_DEADLINE_MS = 12_000L

class MapHomeViewModel(
    private val pointsRepository: PointsRepository,
    private val routesRepository: RoutesRepository,
    private val routingRepository: RoutingRepository,
    private val progressRepository: ProgressRepository,
    private val locationProvider: DeviceLocationProvider,
    private val userSettingsStore: UserSettingsStore,
    private val coopApi: CoopApi,
    private val authRepository: AuthRepository,
    private val myUserId: String,
    internal val api: ValrodexApi,
    /** Tells whether AR is available on this device; invoked on demand. */
    internal val arAvailability: () -> Boolean,
) : ViewModel() {

    private object GpsOverlayRates {
        /** How often the GPS freshness overlay ticks. */
        const val FRESHNESS_TICK_MS = 1_000L
    }

    private object DistanceRates {
        /** Re-rollup cadence for server-side run distance. */
        const val SERVER_SYNC_MS = 60_000L
        /** Client-driven re-rollup cadence for run distance. */
        const val TICK_MS = 5_000L
    }

    // Periodic refresh of the route starts and the AR route details while the map is shown.
    private var arRouteWatch: Job? = null
    private var arWatchLat: Double? = null
    private var arWatchLng: Double? = null
    /**
     * Each camera command takes a freshly incremented value, so two commands for the same route or
     * stop still differ in their token.
     */
    private var cameraToken = 0
    // Atura les actualitzacions de posició del loop de distància.
    private var distanceStopFixes: (() -> Unit)? = null
    private var findsWatch: Job? = null
    private var lastAutoCompleteKey: String? = null
    private var lastRouteOrigin: LatLng? = null
    private var lobbyStopFixes: (() -> Unit)? = null
    private var noticeJob: Job? = null
    private var rerouteJob: Job? = null
    private var startupHideScheduled = false
    /**
     * Wall-clock ms before which background taps are ignored; 0 never suppresses.
     */
    private var suppressMapClearUntilMs = 0L

    /**
     * Set when the user pans during an approach.
     */
    private var skipAutoNavFollow = false

    /** Nearby users shown on the map. */
    private val _nearbyUsers = MutableStateFlow<List<NearbyUserDto>>(emptyList())
    val nearbyUsers: StateFlow<List<NearbyUserDto>> = _nearbyUsers.asStateFlow()

    private var presenceStopFixes: (() -> Unit)? = null

    /** Co-op lobby pucks shown on the map. */
    private val _lobbyPucks = MutableStateFlow<List<LobbyPuck>>(emptyList())
    val lobbyPucks: StateFlow<List<LobbyPuck>> = _lobbyPucks.asStateFlow()

    /**
     * Runs before every property declared below it has been initialized. Work launched here must
     * not read those fields before the constructor finishes.
     */
    init {
        viewModelScope.launch { presenceLoop() }
        viewModelScope.launch { lobbyLoop() }
    }

    /** Counts walked distance from step and activity samples. */
    private val distanceTracker = DistanceTracker(TrackMode.FOOT)
    private val distanceUploader = DistanceUploader(
        DistanceClient({ authRepository.session.value?.accessToken }, ServerConfig.apiRoot),
        viewModelScope,
    )
    /**
     * Sensor sink: steps and activity changes feed the distance tracker.
     * Published through [DistanceHud].
     */
    private val distanceFeed = object : DistanceFeed {
        override fun onDistanceStep(sample: StepSample) {
            distanceTracker.onSteps(sample)
            // Republishes after every sample so the HUD reflects each step as it arrives.
            publishDistance()
        }
        override fun onDistanceActivity(state: ActivityState, confidence: Int) {
            // Activity changes are stamped with elapsedRealtime, which is monotonic and not
            // affected by wall-clock changes.
            distanceTracker.onActivity(state, confidence, SystemClock.elapsedRealtime())
            publishDistance()
        }
    }

    /**
     * Must stay below distanceTracker, distanceUploader and distanceFeed. Kotlin runs initializers
     * and init blocks in source order, so moving this block higher would hand DistanceHud a feed
     * that is still null.
     */
    init {
        DistanceHud.feed = distanceFeed
        DistanceHud.refresh = ::refreshDistanceSummary
        viewModelScope.launch {
            // The stored travel mode replaces the FOOT default before the first summary refresh
            // and before the loop starts, so neither one counts with the wrong mode.
            distanceTracker.mode =
                distanceModeFrom(userSettingsStore.current().travelMode)
            refreshDistanceSummary()
            distanceLoop()
        }
    }

    // Latest GPS fix and permission state, kept for the GPS overlay.
    private var startupGpsDone = false
    private var startupGpsStop: (() -> Unit)? = null
    // GPS fix freshness, derived from SystemClock.elapsedRealtime() — monotonic
    // uptime that includes deep sleep, so a fix from yesterday can't read as
    // fresh. gpsFixAtUptimeMs = 0 means no fix has ever been seen.
    private var gpsAccuracyM: Double? = null
    private var gpsFixAtUptimeMs: Long = 0
    private var gpsPermissionDenials = 0
    /**
     * Captured once, when the ViewModel is constructed, on the same elapsedRealtime clock used for
     * sensor samples. Start of the "signing in" GPS overlay.
     */
    private val gpsOverlaySinceUptimeMs = SystemClock.elapsedRealtime()
    /**
     * Starts with no fix age, no wait and no accuracy.
     */
    var gpsFixSnapshot by mutableStateOf(GpsFixSnapshot(null, 0L, null))
        private set
    internal var gpsRetry by mutableStateOf(GpsRetryState.IDLE)
        private set
    private var gpsRetryJob: Job? = null

    init {
        viewModelScope.launch { gpsOverlayLoop() }
    }

    /** The user's stats from the progress repository. */
    val stats: StateFlow<UserStatsDto?> = progressRepository.stats

    var selectedPoint by mutableStateOf<PointDto?>(null)
        private set
    var selectedRoute by mutableStateOf<RouteDto?>(null)
        private set
    var showRouteSheet by mutableStateOf(false)
        private set
    var routePanelAnchor by mutableStateOf(RoutePanelAnchor.Peek)
        private set
    var pointPanelAnchor by mutableStateOf(RoutePanelAnchor.Peek)
        private set
    var focusedStopIndex by mutableStateOf<Int?>(null)
        private set
    var cameraCommand by mutableStateOf<RouteCameraCommand>(RouteCameraCommand.Idle)
        private set
    var followUser by mutableStateOf(true)
        private set
    var recenterToken by mutableIntStateOf(0)
    var focusBotCode by mutableStateOf<String?>(null)
        private set
    var focusedFind by mutableStateOf<PointDto?>(null)
        private set
    var collectibles by mutableStateOf<List<PointDto>>(emptyList())
        private set
    var routeStarts by mutableStateOf<List<RouteStartMarker>>(emptyList())
        private set
    /** The routes of the last route list load, the ones whose starts are [routeStarts]. */
    var routes by mutableStateOf<List<RouteDto>>(emptyList())
        private set
    var mapError by mutableStateOf<MapMessage?>(null)
    var mapNotice by mutableStateOf<MapMessage?>(null)
        private set
    var routeLoading by mutableStateOf(false)
        private set
    var approach by mutableStateOf<ApproachRoute?>(null)
        private set
    internal var approachTarget by mutableStateOf<NavTarget?>(null)
        private set
    var approachLoading by mutableStateOf(false)
        private set
    var tourBusy by mutableStateOf(false)
        private set
    var nearNextStop by mutableStateOf(false)
        private set
    var nearSelectedFind by mutableStateOf(false)
        private set
    var showPuzzleDialog by mutableStateOf(false)
        private set
    var puzzlePrompt by mutableStateOf<String?>(null)
        private set
    var puzzleForStop by mutableStateOf(false)
        private set
    var startup by mutableStateOf(StartupState.pending())
        private set
    var arSupported by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Converts nanoseconds to milliseconds, for example 5_000_000_000 ns becomes 5000 ms. nanoTime
     * has an arbitrary origin, so compare this only with other nanoTime readings.
     */
    private val startupStartedAtMs = System.nanoTime() / 1_000_000

    internal val arRouteCache = ArRouteCache()
    var arRouteVersion by mutableIntStateOf(0)
        internal set
    var routeStartsState by mutableStateOf(RouteStartsState.LOADING)
        private set

    /**
     * Kept after all observable state and arRouteCache so those properties exist before these
     * calls run.
     */
    init {
        loadMapData()
        startProximityGateLoop()
        startArRouteWatch()
        startStartup()
    }

    val deviceLocation: DeviceLocationProvider
        get() = locationProvider

    val initialPosition: LatLng?
        get() = LocationWarmup.last

    // ── distance ────────────────────────────────────────────────────────────

    internal suspend fun refreshDistanceSummary(): DistanceSummaryDto? {
        // A failed refresh yields null, which keeps the previous summary while todayMeters is
        // still republished.
        val summary = runCatching { distanceUploader.refreshToday() }.getOrNull()
        DistanceHud.todayMeters = distanceUploader.todayMeters.value
        if (summary != null) DistanceHud.summary = summary
        return summary
    }

    private suspend fun distanceLoop() {
        var lastSummaryRefresh = SystemClock.elapsedRealtime()
        try {
            while (true) {
                // Updates are started only once, once location is allowed (before, the provider
                // registers nothing). The stored stop function is what the finally block uses.
                if (distanceStopFixes == null && locationProvider.hasLocationPermission()) {
                    distanceStopFixes = locationProvider.startUpdates { loc -> onDistanceFix(loc) }
                }
                // Mode segons la preferència de l'usuari.
                distanceTracker.mode = distanceModeFrom(userSettingsStore.current().travelMode)
                val now = SystemClock.elapsedRealtime()
                // The loop ticks every 5 s, but the summary is refreshed at most once per 60 s.
                if (now - lastSummaryRefresh >= DistanceRates.SERVER_SYNC_MS) {
                    refreshDistanceSummary()
                    lastSummaryRefresh = now
                }
                delay(DistanceRates.TICK_MS)
            }
        } finally {
            distanceStopFixes?.invoke()
            distanceStopFixes = null
            // The feed is cleared only if it is still this instance's, so a feed installed by
            // someone else is left in place.
            if (DistanceHud.feed === distanceFeed) {
                DistanceHud.feed = null
                DistanceHud.refresh = null
            }
            // Pugem la passada acumulada en sortir del loop.
            val mode = distanceTracker.snapshot().mode
            val uploader = distanceUploader
            // The upload runs in a fresh scope, outside the coroutine being cancelled in this
            // finally block.
            CoroutineScope(Dispatchers.IO).launch {
                uploadTrack(uploader, mode)
            }
        }
    }

    /** Uploads what the tracker has counted and not yet reported. */
    private suspend fun uploadTrack(uploader: DistanceUploader, mode: TrackMode) =
        flushDistanceNow(uploader, mode)

    /** Un fix del loop de distància: registra el fix GPS i el passa al tracker. */
    private fun onDistanceFix(loc: Location) {
        recordGpsFix(loc)
        val now = SystemClock.elapsedRealtime()
        // timeMs uses elapsedRealtime, the same clock that is passed to onFix.
        val fix = LocationFix(
            lat = loc.latitude,
            lng = loc.longitude,
            accuracyM = loc.accuracy.toDouble().takeIf { loc.hasAccuracy() },
            speedMps = loc.speed.toDouble().takeIf { loc.hasSpeed() },
            timeMs = now,
            isMock = loc.isFromMockProvider,
        )
        distanceTracker.onFix(fix, now)
        publishDistance()
    }

    /** Passa el total del tracker a l'uploader i publica el total d'avui al HUD. */
    private fun publishDistance() {
        val dto = distanceTracker.snapshot()
        distanceUploader.onProgress(dto.totalMeters, dto.mode)
        DistanceHud.todayMeters = distanceUploader.todayMeters.value
    }

    /** La preferència de l'usuari traduïda a TrackMode. */
    private fun distanceModeFrom(mode: TravelMode): TrackMode =
        when (mode) {
            // Any other travel mode is tracked as FOOT.
            TravelMode.BIKE -> TrackMode.BIKE
            TravelMode.SCOOTER -> TrackMode.SCOOTER
            else -> TrackMode.FOOT
        }

    // ── GPS overlay ─────────────────────────────────────────────────────────

    /** Re-arms GPS after the user grants. The first denial leaves the retry
     *  idle; repeated denials mark it as failed. */
    fun onGpsPermissionResult(granted: Boolean) {
        // A grant resets the count. The first denial leaves the retry IDLE and every later one
        // marks it FAILED.
        gpsPermissionDenials = if (granted) 0 else gpsPermissionDenials + 1
        gpsRetry = when {
            !granted && gpsPermissionDenials != 1 -> GpsRetryState.FAILED
            else -> GpsRetryState.IDLE
        }
        if (granted && !hasFreshFix()) retryGpsFix()
    }

    /** Records a fix in elapsedRealtime time, back-dated by the fix's age;
     *  fixes not newer than the last recorded one are ignored. */
    private fun recordGpsFix(loc: Location) {
        // Converts the fix's wall-clock age into elapsedRealtime. A fix stamped in the future is
        // clamped to age 0 and counts as taken now. Example: a fix 3 s old read at elapsedRealtime
        // 100_000 is stored at 97_000.
        val ageMs = (System.currentTimeMillis() - loc.time).coerceAtLeast(0L)
        val fixAt = SystemClock.elapsedRealtime() - ageMs
        // Out-of-order or repeated fixes never move the timestamp back.
        if (fixAt <= gpsFixAtUptimeMs) return
        gpsFixAtUptimeMs = fixAt
        gpsAccuracyM = loc.accuracy.toDouble().takeIf { loc.hasAccuracy() }
    }

    private fun hasFreshFix(
        nowMs: Long = SystemClock.elapsedRealtime(),
    ): Boolean = gpsFixAtUptimeMs != 0L && (nowMs - gpsFixAtUptimeMs) <= STALE_WARNING_AFTER_MS

    private fun computeGpsFixSnapshot(nowMs: Long): GpsFixSnapshot = GpsFixSnapshot(
        fixAgeMillis = if (gpsFixAtUptimeMs == 0L) null else nowMs - gpsFixAtUptimeMs,
        waitingForFirstFixMs = nowMs - gpsOverlaySinceUptimeMs,
        accuracyMeters = gpsAccuracyM,
    )

    /** Ticks at 1 Hz, publishing a new GPS fix snapshot whenever it changes. */
    private suspend fun gpsOverlayLoop() {
        while (true) {
            val snapshot = computeGpsFixSnapshot(SystemClock.elapsedRealtime())
            // Only a changed snapshot is written to state.
            if (snapshot != gpsFixSnapshot) gpsFixSnapshot = snapshot
            delay(GPS_GRACE_TICK_MS)
        }
    }

    /** One-shot GPS retry: runs location updates for a short timeout while
     *  checking for a fresh fix, then reports IDLE or FAILED. */
    fun retryGpsFix() {
        // Only one retry runs at a time. Calls made while it is active are ignored.
        if (gpsRetryJob?.isActive == true) return
        gpsRetry = GpsRetryState.RUNNING
        gpsRetryJob = viewModelScope.launch {
            val started = SystemClock.elapsedRealtime()
            val stop = locationProvider.startUpdates { loc ->
                recordGpsFix(loc)
            }
            try {
                // Checks on each tick whether live updates have recorded a fresh fix.
                while (SystemClock.elapsedRealtime() - started < GPS_RETRY_TIMEOUT_MS) {
                    if (hasFreshFix()) {
                        break
                    }
                    delay(GPS_RETRY_PROBE_MS)
                }
            } finally {
                // Updates are stopped even if the job is cancelled.
                stop()
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            // RUNNING lasts at least 1.2 s. Example: a fresh fix found after 250 ms waits
            // 950 ms more.
            if (elapsed < GPS_RETRY_MIN_RUNNING_MS) delay(GPS_RETRY_MIN_RUNNING_MS - elapsed)
            gpsRetry = if (hasFreshFix()) GpsRetryState.IDLE else GpsRetryState.FAILED
        }
    }

    // ── nearby players and co-op lobby ──────────────────────────────────────

    private suspend fun presenceLoop() {
        // NaN marks "no fix yet". The finite check below holds back presence until the first
        // location update arrives.
        var lat = Double.NaN
        var lng = Double.NaN
        // Keeps the last known bearing when a later fix has none.
        var bearingDeg: Double? = null
        while (true) {
            val share = userSettingsStore.current().sharePosition
            // Updates start only once while sharing is on. The non-null stop handle keeps later
            // passes from opening a second subscription.
            if (share && presenceStopFixes == null) {
                presenceStopFixes = locationProvider.startUpdates { loc ->
                    lat = loc.latitude
                    lng = loc.longitude
                    if (loc.hasBearing()) {
                        bearingDeg = loc.bearing.toDouble()
                    }
                }
            } else if (!share && presenceStopFixes != null) {
                // Turning sharing off stops updates, clears the server presence and empties the
                // nearby list.
                presenceStopFixes?.invoke()
                presenceStopFixes = null
                progressRepository.clearPresence()
                if (_nearbyUsers.value.isNotEmpty()) {
                    _nearbyUsers.value = emptyList()
                }
            }

            if (share) {
                if (lat.isFinite() && lng.isFinite()) {
                    progressRepository.sendPresence(
                        lat = lat,
                        lng = lng,
                        heading = bearingDeg,
                    ).onSuccess { response ->
                        if (!sameNearbyUsers(_nearbyUsers.value, response.users)) {
                            _nearbyUsers.value = response.users
                        }
                    }
                }
            }

            // Settings are read again on each pass, so a sharing change takes effect within about
            // 5 seconds.
            delay(PRESENCE_INTERVAL_MS)
        }
    }

    override fun onCleared() {
        presenceStopFixes?.invoke()
        presenceStopFixes = null
        lobbyStopFixes?.invoke()
        lobbyStopFixes = null
        cancelStartupGps()
        // A separate scope lets clearPresence run after this view model is gone, and nothing waits
        // for it.
        CoroutineScope(Dispatchers.IO).launch { progressRepository.clearPresence() }
        super.onCleared()
    }

    // Polls the current co-op lobby; while tracking, sends this device's position
    // and publishes the lobby members as map pucks.
    private suspend fun lobbyLoop() {
        // NaN means no fix has arrived yet; a position is sent only once isValidPosition accepts
        // it.
        var lat = Double.NaN
        var lng = Double.NaN
        var heading: Double? = null
        while (true) {
            // A failed lobby fetch counts as no lobby, which stops location updates and clears the
            // pucks.
            val current = runCatching {
                authRepository.withAuthRetry { coopApi.myLobby() }.lobby
            }.getOrNull()
            if (current == null || !CoopTrackRules.isTracking(current.status, current.isMember)) {
                lobbyStopFixes?.invoke()
                lobbyStopFixes = null
                if (_lobbyPucks.value.isNotEmpty()) _lobbyPucks.value = emptyList()
                delay(MAP_LOBBY_POLL_IDLE_MS)
                continue
            }
            // Location updates start once per tracking session, and the returned stopper is kept
            // so they can be ended when tracking stops.
            if (lobbyStopFixes == null) {
                lobbyStopFixes = locationProvider.startUpdates { loc ->
                    lat = loc.latitude
                    lng = loc.longitude
                    // A fix without a bearing keeps the last known heading.
                    if (loc.hasBearing()) heading = loc.bearing.toDouble()
                }
            }
            val code = current.code
            if (CoopTrackRules.isValidPosition(lat, lng)) {
                // A failed send is ignored, and the lobby is still refreshed.
                runCatching {
                    authRepository.withAuthRetry {
                        coopApi.sendPosition(code, CoopPositionRequest(lat, lng, heading))
                    }
                }
            }
            val refreshed = runCatching {
                authRepository.withAuthRetry { coopApi.lobby(code) }.lobby
            }.getOrNull()
            // If the refresh fails, pucks are built from the lobby fetched at the top of this
            // pass, so members stay on the map.
            val fresh = CoopLobbyPucks.from(refreshed ?: current, myUserId)
            publishLobbyPucks(fresh)
            delay(MAP_LOBBY_POLL_MS)
        }
    }

    private fun publishLobbyPucks(pucks: List<LobbyPuck>) {
        if (_lobbyPucks.value != pucks) {
            _lobbyPucks.value = pucks
        }
    }

    /**
     * Compares the lists pair by pair in order, so the same users in a different order count as
     * different. Coordinates within 0.00001 degrees count as equal: lat 48.000004 vs 48.000010
     * differ by 0.000006 and match. Two empty lists match.
     */
    private fun sameNearbyUsers(first: List<NearbyUserDto>, second: List<NearbyUserDto>): Boolean {
        if (first.size != second.size) return false
        return first.indices.all { index ->
            val a = first[index]
            val b = second[index]
            a.tag == b.tag &&
                abs(a.lat - b.lat) <= 0.00001 &&
                abs(a.lng - b.lng) <= 0.00001
        }
    }

    // ── notices, AR route inputs, route starts ──────────────────────────────

    // Shows a notice and clears it after 4 seconds unless a newer one replaced it.
    private fun showNotice(message: MapMessage) {
        mapNotice = message
        // Cancelling the earlier timer keeps it from clearing this newer notice before its full 4
        // seconds.
        noticeJob?.cancel()
        noticeJob = viewModelScope.launch {
            delay(NOTICE_AUTO_HIDE_MS)
            // Only the notice this timer was started for is cleared, so a different notice set
            // meanwhile stays visible.
            if (mapNotice == message) {
                mapNotice = null
            }
        }
    }

    fun onArStartFailed() {
        showNotice(MapMessage.ArStartFailed)
    }

    // The user's current run, only while its status is "active".
    private val activeRun: RouteRunDto?
        get() = progressRepository.stats.value?.activeRun?.takeIf {
            it.status == "active"
        }

    /** The active run's route, if its detail is cached. */
    val arRunRoute: RouteDto?
        get() = arRouteCache.detail(activeRun?.routeId)

    /** Point id of the active run's current stop. */
    val arRunNextStopPointId: String?
        get() {
            val run = activeRun ?: return null
            val detail = arRouteCache.detail(run.routeId) ?: return null
            // Stops are matched by their position field, not list index; if no stop has that
            // position the result is null.
            val stop = detail.stops.firstOrNull { s ->
                s.position == run.currentStopPosition
            }
            return stop?.point?.id
        }

    val arNearbyRoutes: List<RouteDto>
        get() = arRouteCache.nearbyRoutes(routeStarts, arWatchLat, arWatchLng)

    val arRouteInputs: ArRouteInputs
        get() = ArRouteInputs(
            arRunRoute,
            arRunNextStopPointId,
            arNearbyRoutes,
            routeStartsState,
            arRouteVersion
        )

    fun refreshRouteStarts() {
        // Runs in viewModelScope, so the fetch is cancelled when the view model is cleared.
        viewModelScope.launch { fetchRouteStarts() }
    }

    private fun publishRouteStarts(result: Result<List<RouteDto>>) {
        // On failure getOrNull gives null, so the markers become an empty list, and routes without
        // a start marker are dropped.
        routes = result.getOrNull().orEmpty()
        routeStarts = routes.mapNotNull { route ->
            route.toStartMarkerOrNull()
        }
        // The state comes from the marker count after filtering, not the raw route count, plus
        // whether the fetch failed.
        routeStartsState = RouteStartsRefresh.stateFor(
            routeStarts.size,
            result.isFailure
        )
    }

    private suspend fun fetchRouteStarts() {
        val result = routesRepository.listRoutes()
        publishRouteStarts(result)
    }

    private fun startArRouteWatch() {
        arRouteWatch?.cancel()
        startArSelectedRouteWatch()
        arRouteWatch = viewModelScope.launch {
            var attempt = 0
            // Wait one tick before the first refresh.
            delay(RouteStartsRefresh.tickMs(routeStartsState, attempt))
            while (true) {
                if (RouteStartsRefresh.needsRetry(routeStartsState)) {
                    fetchRouteStarts()
                    attempt = RouteStartsRefresh.nextAttempt(attempt)
                } else {
                    // Resets the back-off once the route starts no longer need a retry.
                    attempt = 0
                }
                if (syncArRouteDetails()) arRouteVersion++
                delay(RouteStartsRefresh.tickMs(routeStartsState, attempt))
            }
        }
    }

    /**
     * Follows the selected route and handles every selection change, keeping only the latest one.
     */
    private fun startArSelectedRouteWatch() {
        viewModelScope.launch {
            // collectLatest cancels a still-running onSelectedRoute when the selection changes
            // again.
            snapshotFlow { selectedRoute }
                .collectLatest { onSelectedRoute(it) }
        }
    }

    /** A newly selected route's detail goes to the AR route cache. */
    private fun onSelectedRoute(route: RouteDto?) {
        if (route != null) applyArSelectedRoute(route)
    }

    /**
     * Fetches the route details the AR route cache still wants and stores them there. Returns true
     * when the cache gained something, so the caller can bump [arRouteVersion].
     */
    private suspend fun syncArRouteDetails(): Boolean {
        // When no location is known, the last recorded position is kept.
        locationProvider.lastKnown()?.let { loc -> arWatchLat = loc.lat; arWatchLng = loc.lng }
        val wanted = arRouteCache.wantedDetails(
            activeRun?.routeId,
            routeStarts,
            arWatchLat,
            arWatchLng,
        )
        if (wanted.isEmpty()) return false
        var changed = false
        for (id in wanted) {
            // Marked before fetching, so an id counts as attempted even when getRoute fails or
            // returns nothing.
            arRouteCache.markAttempted(id)
            routesRepository.getRoute(id).getOrNull()?.let { if (arRouteCache.remember(it)) changed = true }
        }
        return changed
    }

    // ── startup ─────────────────────────────────────────────────────────────

    fun onMapReady() { markStartupStep(StartupStep.Map, StartupStepStatus.Done) }

    private fun startStartup() {
        // The flag is shared by every instance in the process, so only the first caller gets the
        // overlay. Later ones get the skipped state.
        if (!startupShownOnce.compareAndSet(false, true)) {
            startup = StartupState.skipped()
            return
        }
        // Hard deadline, so the overlay can't stay up if a step stalls.
        viewModelScope.launch {
            delay(STARTUP_DEADLINE_MS)
            onStartupDeadline()
        }
        // The startup steps run in parallel and report into the overlay.
        startStartupLocation()
        startStartupBots()
        startStartupAr()
    }

    /**
     * Probes AR support alongside the other startup steps. The [StartupStep.Ar] step is marked done
     * when AR is supported, and skipped when it isn't or the probe takes longer than 2.5 s.
     */
    private fun startStartupAr() {
        markStartupStep(StartupStep.Ar, StartupStepStatus.Active)
        viewModelScope.launch {
            // The probe runs in viewModelScope rather than as a child of this coroutine, so the
            // timeout below stops only the wait. The probe itself keeps running and its result is
            // dropped.
            val probe = viewModelScope.async { probeArSupport() }
            // Null on timeout, so arSupported receives null rather than false in that case.
            val ok = withTimeoutOrNull(ArEntryDecision.PROBE_BUDGET_MS) { probe.await() }
            arSupported = ok
            markStartupStep(StartupStep.Ar, if (ok == true) StartupStepStatus.Done else StartupStepStatus.Skipped)
        }
    }

    /**
     * Runs [probeAr] on the IO dispatcher up to three times, stopping at the first success and
     * waiting 700 ms after each failed attempt but the last.
     */
    internal suspend fun probeArSupport(): Boolean {
        var last = false
        // Three failed tries wait 2 × 700 ms = 1,400 ms, leaving 1,100 ms of the 2.5 s startup
        // budget for the probe calls themselves.
        repeat(AR_CHECK_ATTEMPTS) { i ->
            last = withContext(Dispatchers.IO) { probeAr() }
            // The lambda is inline, so this returns from probeArSupport, not just from the current
            // iteration.
            if (last) return last
            if (i < AR_CHECK_ATTEMPTS - 1) delay(AR_CHECK_RETRY_MS)
        }
        return last
    }

    /** One AR availability check; a throwing check counts as no AR. */
    private fun probeAr(): Boolean = probeArAvailability(this)

    private fun onStartupDeadline() {
        val hidden = StartupRules.onDeadline(startup)
        // An unchanged state means the deadline had no effect, so GPS is left running.
        if (hidden == startup) return
        startup = hidden
        cancelStartupGps()
    }

    private fun startStartupLocation() {
        if (!locationProvider.hasLocationPermission()) {
            markStartupStep(StartupStep.Location, StartupStepStatus.Skipped)
            return
        }
        markStartupStep(StartupStep.Location, StartupStepStatus.Active)
        // With a known initial position, no updates start. The step then waits for onPlayerLocated
        // or the timeout.
        if (initialPosition == null) {
            startupGpsStop = locationProvider.startUpdates { onStartupFix() }
            // A fix may already have arrived before the stop handle was stored.
            if (startupGpsDone) {
                startupGpsStop?.invoke()
                startupGpsStop = null
            }
        }
        viewModelScope.launch {
            delay(STARTUP_PUCK_GRACE_MS)
            // Only a step still Active is downgraded. Done or Skipped is left as is.
            if (startup.steps.firstOrNull { it.step == StartupStep.Location }?.status == StartupStepStatus.Active) {
                markStartupStep(StartupStep.Location, StartupStepStatus.Skipped)
                cancelStartupGps()
            }
        }
    }

    private fun onStartupFix() {
        // A fix only sets the flag. The step becomes Done in onPlayerLocated.
        startupGpsDone = true
    }

    fun onPlayerLocated() {
        startupGpsDone = true
        markStartupStep(StartupStep.Location, StartupStepStatus.Done)
        cancelStartupGps()
    }

    private fun cancelStartupGps() {
        startupGpsStop?.invoke()
        startupGpsStop = null
    }

    private fun startStartupBots() {
        markStartupStep(StartupStep.Bots, StartupStepStatus.Active)
        viewModelScope.launch {
            runCatching { api.bots(STARTUP_CITY) }
                .onSuccess { markStartupStep(StartupStep.Bots, StartupStepStatus.Done) }
                .onFailure { markStartupStep(StartupStep.Bots, StartupStepStatus.Failed) }
        }
    }

    private fun markStartupStep(step: StartupStep, status: StartupStepStatus) {
        val next = StartupRules.mark(startup, step, status)
        if (next == startup) return
        startup = next
        // Once the overlay is hidden, GPS stops. Otherwise the step change may allow the hide.
        if (!next.visible) cancelStartupGps() else scheduleStartupHide()
    }

    private fun scheduleStartupHide() {
        if (!startup.visible || !startup.settled) return
        // This uses the monotonic clock in milliseconds, so startupStartedAtMs must come from the
        // same clock.
        val now = System.nanoTime() / 1_000_000
        if (StartupRules.shouldHide(startup, startupStartedAtMs, now)) {
            startup = StartupRules.hide(startup)
            cancelStartupGps()
            return
        }
        // At most one delayed hide is ever launched, because this flag is never reset.
        if (startupHideScheduled) return
        startupHideScheduled = true
        viewModelScope.launch {
            delay(StartupRules.remainingVisibleMs(
                startupStartedAtMs,
                System.nanoTime() / 1_000_000,
            ) + 20)
            // The state is read again after the delay, since the overlay may already be hidden by
            // then.
            val current = startup
            if (current.visible && current.settled) {
                startup = StartupRules.hide(current)
                cancelStartupGps()
            }
        }
    }

    // ── back, stats, map data ───────────────────────────────────────────────

    /** Used to decide whether the platform Back gesture belongs to this map. */
    val canHandleBack: Boolean
        get() = showPuzzleDialog ||
            selectedPoint != null ||
            focusedStopIndex != null ||
            routePanelAnchor == RoutePanelAnchor.Half ||
            approach != null ||
            selectedRoute != null ||
            !followUser

    /**
     * Each press undoes one layer, top-most first, and the branches match the conditions in
     * canHandleBack. A press with none of them true does nothing.
     */
    fun onBack() {
        when {
            showPuzzleDialog -> showPuzzleDialog = false
            // A half-open point sheet is closed first and the point stays selected, so a second
            // press clears the selection.
            selectedPoint != null && pointPanelAnchor == RoutePanelAnchor.Half -> dismissPointSheet()
            selectedPoint != null -> clearSelectedPoint()
            focusedStopIndex != null -> {
                focusedStopIndex = null
                val route = selectedRoute
                // During an approach, leaving a focused stop goes back to following the user
                // instead of showing the route overview.
                if (approach != null) {
                    followUser = true
                    recenterToken++
                    cameraCommand = RouteCameraCommand.Idle
                } else if (route != null) {
                    // The fresh token makes each Overview command differ from the last one, even
                    // for the same route.
                    cameraCommand = RouteCameraCommand.Overview(route.id, ++cameraToken)
                }
            }
            routePanelAnchor == RoutePanelAnchor.Half -> dismissRouteSheet()
            approach != null -> stopNavigation()
            selectedRoute != null -> clearRoute()
            !followUser -> {
                followUser = true
                recenterToken++
                cameraCommand = RouteCameraCommand.Idle
            }
        }
    }

    fun refreshStats() {
        viewModelScope.launch {
            progressRepository.refreshStats()
        }
    }

    private fun loadMapData() {
        viewModelScope.launch {
            val latestCollectibles = fetchFinds()
            val latestRoutes = routesRepository.listRoutes()
            // A failed finds load shows no collectibles but still starts the watch.
            collectibles = latestCollectibles.getOrElse { emptyList() }
            startFindsWatch()
            publishRouteStarts(latestRoutes)
            // Only the first failure is reported, with finds taking precedence. If both loads
            // succeed, this clears any earlier error.
            mapError = listOf(latestCollectibles.exceptionOrNull(), latestRoutes.exceptionOrNull())
                .firstNotNullOfOrNull { it }
                ?.let { MapMessage.OperationFailed(it) }
        }
    }

    // ── finds, proximity gates, sheets ──────────────────────────────────────

    private fun startProximityGateLoop() {
        viewModelScope.launch {
            // The gate loop restarts only when the run, its current stop or the selected route or
            // point id changes, and collectLatest cancels the loop still running when a newer
            // change arrives.
            combine(
                progressRepository.stats,
                snapshotFlow { selectedRoute?.id to selectedPoint?.id },
            ) { stats, selection ->
                proximityKeysFrom(stats, selection)
            }
                .distinctUntilChanged()
                .collectLatest { keys -> runProximityGateLoop(keys) }
        }
    }

    private suspend fun fetchFinds(): Result<List<PointDto>> {
        // A failed collectible request counts as empty, so it also falls through to the full city
        // list.
        val city = pointsRepository.listPoints(STARTUP_CITY, "collectible")
            .getOrElse { emptyList() }
        // Falls back to all points of the city when no collectibles came back.
        val raw = if (city.isEmpty()) {
            pointsRepository.listPoints(STARTUP_CITY)
        } else {
            Result.success(city)
        }
        val finds = raw.getOrElse { emptyList() }.filter { it.isAlwaysVisibleFind() }
        // The fallback request decides the outcome: its failure is passed on, while its success
        // returns the filtered finds, which may be empty.
        return raw.fold(
            onSuccess = { Result.success(finds) },
            onFailure = { Result.failure(it) },
        )
    }

    private fun startFindsWatch() {
        // Cancelling first keeps a single refresh loop running.
        findsWatch?.cancel()
        findsWatch = viewModelScope.launch {
            var fetchFailures = 0
            while (true) {
                delay(FindsRefresh.tickMs(collectibles.size, fetchFailures))
                // When no refresh is needed, the failure count is reset and the loop keeps
                // ticking.
                if (!FindsRefresh.needsRetry(collectibles.size)) {
                    fetchFailures = 0
                    continue
                }
                // A failed fetch keeps the current list instead of clearing it.
                collectibles = fetchFinds().getOrElse { collectibles }
                // The count advances after every fetch, whether it succeeded or not.
                fetchFailures = FindsRefresh.nextAttempt(fetchFailures)
            }
        }
    }

    internal suspend fun updateProximityGates() {
        val location = locationProvider.lastKnown()
        val route = selectedRoute
        val run = activeRun
        if (location != null && route != null) {
            // The run's current stop is used only when the run belongs to the selected route;
            // otherwise the stop at position 1, or else the first stop.
            val stop = if (run != null && run.routeId == route.id) {
                route.stops.firstOrNull { it.position == run.currentStopPosition }
            } else {
                route.stops.firstOrNull { it.position == 1 } ?: route.stops.firstOrNull()
            }
            nearNextStop = if (stop != null) {
                val rules = stop.point.unlockRules()
                Geo.distanceMeters(
                    LatLng(location.lat, location.lng),
                    LatLng(stop.point.lat, stop.point.lng),
                ) <= rules.radiusMeters
            } else {
                false
            }
            // Completes the current stop once per run and stop when GPS alone unlocks it.
            if (nearNextStop && stop != null && run != null && run.routeId == route.id && !tourBusy) {
                val rules = stop.point.unlockRules()
                // Keying on run id and stop position means repeated checks at the same stop
                // complete it only once.
                val key = "${run.id}:${run.currentStopPosition}"
                if (rules.allowsGps && !rules.requiresPuzzle && lastAutoCompleteKey != key) {
                    lastAutoCompleteKey = key
                    completeCurrentStop("gps")
                }
            }
        } else {
            nearNextStop = false
        }
        val point = selectedPoint
        nearSelectedFind = if (location != null && point != null) {
            val rules = point.unlockRules()
            Geo.distanceMeters(
                LatLng(location.lat, location.lng),
                LatLng(point.lat, point.lng),
            ) <= rules.radiusMeters
        } else {
            false
        }
    }

    // Keeps the map from clearing its selection while a sheet is being dismissed.
    private fun suppressMapClearBriefly() {
        // Each call pushes the deadline forward. For calls at 0 ms and 300 ms the deadline becomes
        // 750 ms.
        suppressMapClearUntilMs = System.currentTimeMillis() + 450L
        viewModelScope.launch {
            delay(450L)
            // An earlier timer firing at 450 ms sees 450 < 750 and leaves the later deadline in
            // place.
            if (System.currentTimeMillis() >= suppressMapClearUntilMs) {
                suppressMapClearUntilMs = 0L
            }
        }
    }

    fun dismissRouteSheet() {
        routePanelAnchor = RoutePanelAnchor.Peek
        showRouteSheet = false
        suppressMapClearBriefly()
    }

    fun dismissPointSheet() {
        pointPanelAnchor = RoutePanelAnchor.Peek
        suppressMapClearBriefly()
    }

    fun onPointPanelAnchorChange(next: RoutePanelAnchor) {
        pointPanelAnchor = next
        if (next == RoutePanelAnchor.Peek) {
            suppressMapClearBriefly()
        }
    }

    /**
     * Only the ApproachNeedsExternal error is cleared here; other map errors stay.
     */
    private fun clearApproach() {
        rerouteJob?.cancel()
        rerouteJob = null
        lastRouteOrigin = null
        approach = null
        approachTarget = null
        approachLoading = false
        skipAutoNavFollow = false
        (mapError as? MapMessage.ApproachNeedsExternal)?.let { mapError = null }
    }

    /** Closes the prompt to navigate with another app: the target and its error go. */
    fun clearApproachExternalPrompt() = clearApproach()

    // ── navigation, focus, recenter ─────────────────────────────────────────

    // Re-plans the approach every few seconds while it is active; ends on arrival
    // or when the approach is cleared.
    private fun startRerouteLoop() {
        // Cancelling first keeps a single reroute loop running.
        rerouteJob?.cancel()
        rerouteJob = viewModelScope.launch {
            while (approach != null) {
                delay(REROUTE_INTERVAL_MS)
                val target = approachTarget ?: break
                // Checked again because the approach can be cleared during the four-second delay.
                if (approach == null) break
                // With no fix this tick, the loop skips routing and tries again on the next tick.
                val loc = locationProvider.lastKnown() ?: continue
                val pos = LatLng(loc.lat, loc.lng)
                // Within 20 m of the target counts as arrival, which ends navigation and this
                // loop.
                if (Geo.distanceMeters(pos, LatLng(target.lat, target.lng)) <= APPROACH_ARRIVAL_METERS) {
                    stopNavigation()
                    showNotice(MapMessage.ApproachArrived)
                    break
                }
                // Only ask for a new route once the user has moved far enough.
                val last = lastRouteOrigin
                // Reroutes only after moving at least 10 m from the last route's origin; moving 8
                // m keeps the current route.
                if (last == null || Geo.distanceMeters(pos, last) >= REROUTE_MIN_MOVE_METERS) {
                    routingRepository.approach(
                        fromLng = loc.lng,
                        fromLat = loc.lat,
                        toLng = target.lng,
                        toLat = target.lat,
                    ).onSuccess {
                        // The reply can arrive after the approach was cleared or retargeted, so it
                        // is kept only if the same target is still active.
                        if (approach != null && approachTarget == target) {
                            approach = it.copy(toRouteId = approach?.toRouteId)
                            lastRouteOrigin = pos
                        }
                    }
                }
            }
        }
    }

    fun stopNavigation() {
        clearApproach()
        followUser = false
        focusedStopIndex = null
        val route = selectedRoute
        if (route != null) {
            routePanelAnchor = RoutePanelAnchor.Peek
            showRouteSheet = false
            cameraToken++
            cameraCommand = RouteCameraCommand.Overview(route.id, cameraToken)
            suppressMapClearBriefly()
        } else {
            cameraCommand = RouteCameraCommand.Idle
        }
    }

    /** Cancel on the planned-approach card: the approach ends as with [stopNavigation]. */
    fun cancelApproachPlanning(clearApproach: Boolean) {
        if (clearApproach) stopNavigation()
    }

    /** Start on the planned-approach card: the camera leaves the approach overview and follows the user. */
    fun startApproachNavigation() {
        cameraCommand = RouteCameraCommand.Idle
        followUser = true
        recenterToken++
    }

    fun clearRoute(keepApproach: Boolean = false) {
        selectedRoute = null
        showRouteSheet = false
        routePanelAnchor = RoutePanelAnchor.Peek
        focusedStopIndex = null
        cameraCommand = RouteCameraCommand.Idle
        if (!keepApproach) clearApproach()
    }

    fun clearSelectedPoint() {
        selectedPoint = null
        pointPanelAnchor = RoutePanelAnchor.Peek
    }

    fun recenter() {
        followUser = true
        recenterToken++
        if (!hasFreshFix()) {
            retryGpsFix()
        }
    }

    fun focusBot(code: String) {
        focusBotCode = code
        followUser = false
        cameraCommand = RouteCameraCommand.Idle
    }

    fun onBotFocusApplied() {
        focusBotCode = null
    }

    // Waits up to 20 seconds for the find to show up among the collectibles.
    fun focusFind(pointId: String) {
        val id = pointId.trim()
        if (id.isEmpty()) return
        followUser = false
        cameraCommand = RouteCameraCommand.Idle
        viewModelScope.launch {
            val deadline = System.currentTimeMillis() + FIND_FOCUS_WAIT_MS
            // Polls every 300 ms, about 67 checks before the deadline.
            while (System.currentTimeMillis() < deadline) {
                val point = collectibles.firstOrNull { it.id == id }
                if (point != null) {
                    // Skips the click handler when the find is already selected.
                    if (selectedPoint?.id != point.id) {
                        onCollectibleClick(point)
                    }
                    focusedFind = point
                    return@launch
                }
                delay(FIND_FOCUS_POLL_MS)
            }
            showNotice(MapMessage.FindMissing)
        }
    }

    fun onFindFocusApplied() {
        focusedFind = null
    }

    private fun leadTo(
        target: NavTarget,
        collapseRoutePanel: Boolean,
        hasLocationPermission: Boolean,
        onRequestPermission: () -> Unit,
        routeId: String? = null,
    ) {
        if (!hasLocationPermission) {
            onRequestPermission()
            mapError = MapMessage.LocationNeededForApproach
            return
        }
        approachLoading = true
        mapError = null
        // Set before the request so the reroute loop later compares its replies against this
        // target.
        approachTarget = target
        viewModelScope.launch {
            val loc = locationProvider.lastKnown()
            // Without a fix no approach starts; loading ends and a GPS retry is requested.
            if (loc == null) {
                approachLoading = false
                retryGpsFix()
                return@launch
            }
            routingRepository.approach(
                fromLng = loc.lng,
                fromLat = loc.lat,
                toLng = target.lng,
                toLat = target.lat,
            ).onSuccess {
                approach = it.copy(toRouteId = routeId)
                lastRouteOrigin = LatLng(loc.lat, loc.lng)
                startRerouteLoop()
                skipAutoNavFollow = false
                followUser = false
                if (collapseRoutePanel) {
                    routePanelAnchor = RoutePanelAnchor.Peek
                    showRouteSheet = false
                }
                suppressMapClearBriefly()
                // A new token makes this command differ from any earlier one.
                cameraCommand = RouteCameraCommand.Approach(++cameraToken)
                // Let the approach camera animation finish before following the user.
                delay(2100L)
                // If the approach was cleared or auto-follow was skipped during the wait, the
                // camera is left alone.
                if (approach != null && !skipAutoNavFollow) {
                    cameraCommand = RouteCameraCommand.Idle
                    followUser = true
                    recenterToken++
                }
            }.onFailure {
                approach = null
                if (it.isOfflineFailure()) {
                    val direct = Geo.distanceMeters(
                        LatLng(loc.lat, loc.lng),
                        LatLng(target.lat, target.lng),
                    )
                    // Offline, the user gets the straight-line distance instead of a route.
                    mapError = MapMessage.ApproachNeedsExternal(direct)
                    if (collapseRoutePanel) {
                        routePanelAnchor = RoutePanelAnchor.Peek
                        showRouteSheet = false
                    }
                    suppressMapClearBriefly()
                } else {
                    mapError = MapMessage.ApproachFailed(it)
                }
            }
            // Runs after either branch, so on success loading stays true through the 2.1 s camera
            // wait.
            approachLoading = false
        }
    }

    fun leadToRoute(
        route: RouteDto,
        hasLocationPermission: Boolean,
        onRequestPermission: () -> Unit,
    ) {
        // Falls back to the first stop's point when the route has no start; both coordinates must
        // resolve.
        val lat = route.startLat ?: route.stops.firstOrNull()?.point?.lat
        val lng = route.startLng ?: route.stops.firstOrNull()?.point?.lng
        if (lat == null || lng == null) {
            mapError = MapMessage.RouteMissingStart
            return
        }
        leadTo(
            target = NavTarget(lat, lng, NavLabel.RouteStart(route.name)),
            collapseRoutePanel = true,
            hasLocationPermission = hasLocationPermission,
            onRequestPermission = onRequestPermission,
            routeId = route.id,
        )
    }

    fun leadToPoint(
        point: PointDto,
        hasLocationPermission: Boolean,
        onRequestPermission: () -> Unit,
    ) {
        if (selectedRoute != null) {
            // The approach is kept here because leadTo replaces it.
            clearRoute(keepApproach = true)
        }
        leadTo(
            target = NavTarget(point.lat, point.lng, NavLabel.Point(point.name)),
            collapseRoutePanel = false,
            hasLocationPermission = hasLocationPermission,
            onRequestPermission = onRequestPermission,
        )
        // Runs at once, before the routing request in leadTo completes.
        clearSelectedPoint()
    }

    // ── routes and tours ────────────────────────────────────────────────────

    fun openRoute(routeId: String) {
        routeLoading = true
        clearApproach()
        viewModelScope.launch {
            routesRepository.getRoute(routeId)
                .onSuccess { route ->
                    selectedRoute = route
                    routePanelAnchor = RoutePanelAnchor.Peek
                    showRouteSheet = false
                    focusedStopIndex = null
                    clearSelectedPoint()
                    mapError = null
                    // If the active run already belongs to this route, the camera follows the user
                    // and the overview command is skipped.
                    val joinedRoute = activeRun?.routeId == route.id
                    followUser = joinedRoute
                    if (!joinedRoute) {
                        cameraToken += 1
                        cameraCommand = RouteCameraCommand.Overview(route.id, cameraToken)
                    }
                }
                .onFailure { t -> mapError = MapMessage.RouteLoadFailed(t) }
            // Runs after either branch, so loading is cleared on failure too.
            routeLoading = false
        }
    }

    fun startTour(hasLocationPermission: Boolean, onRequestPermission: () -> Unit) {
        val route = selectedRoute ?: return
        if (!hasLocationPermission) {
            // Keep an explanation visible while the permission is requested.
            onRequestPermission()
            mapError = MapMessage.LocationNeededForStart
            return
        }
        tourBusy = true
        viewModelScope.launch {
            mapNotice = null
            val seed = locationProvider.lastKnown()
            // Without a last known fix no run is started; busy is cleared here because the final
            // reset below is never reached.
            if (seed == null) {
                retryGpsFix()
                tourBusy = false
                return@launch
            }
            progressRepository.startRun(route.id, seed.lat, seed.lng)
                .onSuccess { run ->
                    mapError = null
                    clearApproach()
                    // Starting a tour switches the camera to follow the user.
                    followUser = true
                    focusedStopIndex = null
                    // The first stop is completed at once at the start location. The run still
                    // counts as started if this fails, so stop 0 is focused for a manual retry.
                    progressRepository.completeStop(run.id, "gps", seed.lat, seed.lng)
                        .onSuccess { (_, completed) ->
                            if (completed) showNotice(MapMessage.RouteCompleted)
                        }
                        .onFailure { throwable ->
                            mapError = MapMessage.StartedButFirstStopFailed(throwable)
                            focusedStopIndex = 0
                        }
                    updateTourNotification()
                    routePanelAnchor = RoutePanelAnchor.Peek
                    PuckEmoteSignals.post("route-start")
                }
                .onFailure { throwable -> mapError = MapMessage.OperationFailed(throwable) }
            tourBusy = false
        }
    }

    fun completeCurrentStop(method: String = "gps", puzzleAnswer: String? = null) {
        // When a route is selected, only complete a stop of the run that belongs to it.
        val run = activeRun?.takeIf {
            // With no route selected, any active run may be completed.
            selectedRoute == null || selectedRoute?.id == it.routeId
        } ?: return
        tourBusy = true
        viewModelScope.launch {
            mapNotice = null
            val known = locationProvider.lastKnown()
            // Coordinates are passed as null when no fix is known.
            progressRepository.completeStop(run.id, method, known?.lat, known?.lng, puzzleAnswer)
                .onSuccess { (updated, completed) ->
                    mapError = null
                    if (completed) {
                        showNotice(MapMessage.RouteCompleted)
                    } else {
                        val selected = selectedRoute
                        // Maps the run's stop position to a list index, e.g. positions [1, 2, 3]
                        // with current position 2 give index 1. No match gives -1, which leaves
                        // focus and camera unchanged.
                        val nextIndex = selected?.stops?.indexOfFirst {
                            it.position == updated.currentStopPosition
                        }
                        if (selected != null && nextIndex != null && nextIndex >= 0) {
                            // Focus the camera on the next stop of the route.
                            focusedStopIndex = nextIndex
                            cameraToken += 1
                            cameraCommand = RouteCameraCommand.FocusStop(selected.id, nextIndex, cameraToken)
                        }
                    }
                    if (method == "puzzle") PuckEmoteSignals.post("puzzle-correct")
                    updateTourNotification()
                }
                .onFailure { throwable ->
                    if (method == "puzzle" &&
                        throwable is ApiException &&
                        throwable.code == "puzzle_wrong"
                    ) {
                        PuckEmoteSignals.post("puzzle-wrong")
                    }
                    mapError = MapMessage.OperationFailed(throwable)
                }
            tourBusy = false
        }
    }

    fun abandonTour() {
        // Abandons the active run even when it belongs to a route other than the selected one.
        val run = activeRun ?: return
        tourBusy = true
        viewModelScope.launch {
            mapNotice = null
            progressRepository.abandonRun(run.id)
                .onSuccess {
                    mapError = null
                    showNotice(MapMessage.RouteAbandoned)
                    updateTourNotification()
                }
                .onFailure { throwable -> mapError = MapMessage.OperationFailed(throwable) }
            tourBusy = false
        }
    }

    /** Exit from the active-tour chip: the run is abandoned. */
    fun exitTour() = abandonTour()

    /**
     * The live tour notification follows the active run as the tour chip shows it, with whether
     * its next stop is near; once the run has completed or been abandoned it is cancelled.
     */
    private suspend fun updateTourNotification() {
        val context = locationProvider.appContext
        val run = activeRun ?: return TourNotifications.cancel(context)
        // Nearness to the run's new next stop is checked now, not on the gate loop's next pass.
        updateProximityGates()
        TourNotifications.showProgress(
            context,
            run.routeName ?: selectedRoute?.name ?: "",
            run.completedStops.size,
            run.stopCount ?: 0,
            nearNextStop,
        )
    }

    // ── finds, puzzles, taps and panels ─────────────────────────────────────

    fun collectSelectedFind(
        method: String,
        puzzleAnswer: String? = null,
    ) {
        // The point is read before launching, so clearing the selection later still leaves the
        // name for the notice.
        val point = selectedPoint ?: return
        tourBusy = true
        viewModelScope.launch {
            mapNotice = null
            // With no known fix, asks for a new one and clears tourBusy before leaving; otherwise
            // the busy flag would stay set.
            val location = locationProvider.lastKnown() ?: run {
                retryGpsFix()
                tourBusy = false
                return@launch
            }
            progressRepository.collectFind(
                pointId = point.id,
                lat = location.lat,
                lng = location.lng,
                method = method,
                puzzleAnswer = puzzleAnswer,
            ).onSuccess {
                mapError = null
                showNotice(MapMessage.FindCollected(point.name))
                clearSelectedPoint()
                // only a passed puzzle gets an emote; wrong answers are emoted by the onFailure below
                if (method == "puzzle") PuckEmoteSignals.post("puzzle-correct")
            }
                .onFailure { error ->
                    // a wrong puzzle answer reads as confused, not as a generic error
                    if (method == "puzzle" && error is ApiException && error.code == "puzzle_wrong") {
                        PuckEmoteSignals.post("puzzle-wrong")
                    }
                    mapError = MapMessage.OperationFailed(error)
                }
            // Runs after either outcome, so a failed collect also releases the busy flag.
            tourBusy = false
        }
    }

    /** Opens the puzzle prompt for the active run's current stop on the selected route. */
    fun openPuzzleForCurrentStop() {
        val route = selectedRoute ?: return
        val run = activeRun ?: return
        // The run's stop position only means something on its own route, so a run on another route
        // opens nothing.
        if (run.routeId != route.id) return
        val stop = route.stops
            .firstOrNull { it.position == run.currentStopPosition } ?: return
        puzzlePrompt = stop.point.unlockRules().puzzlePrompt
        // Marks the prompt as a route stop so submitPuzzleAnswer completes the stop instead of
        // collecting the selected find.
        puzzleForStop = true
        showPuzzleDialog = true
    }

    fun dismissPuzzleDialog() {
        showPuzzleDialog = false
    }

    fun submitPuzzleAnswer(answer: String) {
        showPuzzleDialog = false
        if (puzzleForStop) completeCurrentStop(method = "puzzle", puzzleAnswer = answer)
        else collectSelectedFind(method = "puzzle", puzzleAnswer = answer)
    }

    fun onCollectibleClick(point: PointDto) {
        // Point taps are ignored during an approach. Otherwise picking a point clears any route,
        // so a route and a point are never both selected.
        if (approach != null) return
        if (selectedRoute != null) clearRoute()
        selectedPoint = point
        pointPanelAnchor = RoutePanelAnchor.Peek
    }

    fun onRouteStopClick(point: PointDto) {
        val route = selectedRoute ?: return
        // Yields -1 for a point that is not a stop on this route, and such taps are ignored.
        val stopIndex = route.stops.indexOfFirst { it.point.id == point.id }
        if (stopIndex >= 0) {
            followUser = false
            focusedStopIndex = stopIndex
            routePanelAnchor = RoutePanelAnchor.Half // selecting a stop opens half detail
            showRouteSheet = true
            // A new token makes focusing the same stop again a distinct command.
            cameraToken++
            cameraCommand = RouteCameraCommand.FocusStop(
                routeId = route.id,
                stopIndex = stopIndex,
                token = cameraToken,
            )
        }
    }

    fun onUserMovedMap() {
        followUser = false
        // during an approach, stop auto-nav from taking the camera back
        if (approach != null) skipAutoNavFollow = true
    }

    fun onMapBackgroundClick() {
        // taps right after a panel gesture are ignored
        if (System.currentTimeMillis() < suppressMapClearUntilMs) return
        // during an approach a map tap only closes open sheets, never the route
        if (approach != null) {
            if (routePanelAnchor == RoutePanelAnchor.Half) dismissRouteSheet()
            if (pointPanelAnchor == RoutePanelAnchor.Half) dismissPointSheet()
            return
        }
        when {
            // each tap backs out one level
            selectedRoute != null && routePanelAnchor == RoutePanelAnchor.Half -> dismissRouteSheet()
            selectedRoute != null -> clearRoute()
            selectedPoint != null && pointPanelAnchor == RoutePanelAnchor.Half -> dismissPointSheet()
            selectedPoint != null -> clearSelectedPoint()
        }
    }

    fun onRoutePanelAnchorChange(next: RoutePanelAnchor) {
        routePanelAnchor = next
        // The route sheet shows only at Half; Peek and other anchors hide it.
        showRouteSheet = next == RoutePanelAnchor.Half
        // keep the snapping gesture from counting as a map tap
        if (next == RoutePanelAnchor.Peek) suppressMapClearBriefly()
    }

    fun onFocusedStopChange(index: Int?) {
        val route = selectedRoute ?: return
        focusedStopIndex = index
        if (index != null) {
            followUser = false
            routePanelAnchor = RoutePanelAnchor.Half
            showRouteSheet = true
            cameraToken++
            cameraCommand = RouteCameraCommand.FocusStop(
                routeId = route.id,
                stopIndex = index,
                token = cameraToken,
            )
        } else if (approach != null) {
            // during an approach, go back to following the user
            cameraCommand = RouteCameraCommand.Idle
            followUser = true
            // Bumping the token asks the map to recenter on the user again.
            recenterToken = recenterToken + 1
        } else {
            cameraToken++
            cameraCommand = RouteCameraCommand.Overview(routeId = route.id, token = cameraToken)
        }
    }

    companion object {
        private const val AR_CHECK_ATTEMPTS = 3
        private const val AR_CHECK_RETRY_MS = 700L
        /**
         * Both intervals are in milliseconds: 15 s between idle lobby polls and 5 s between
         * presence updates.
         */
        const val LOBBY_IDLE_POLL_MS = 15_000L
        const val PRESENCE_INTERVAL_MS = 5_000L

        private const val MAP_LOBBY_POLL_MS = 5_000L
        /**
         * While not tracking, the lobby is polled three times less often.
         */
        private const val MAP_LOBBY_POLL_IDLE_MS = 15_000L

        /** Age after which a GPS fix no longer counts as fresh. */
        private const val STALE_WARNING_AFTER_MS = 60_000L
        /** Refresh cadence of the GPS overlay snapshot. */
        private const val GPS_GRACE_TICK_MS = 1_000L
        private const val GPS_RETRY_TIMEOUT_MS = 6_000L
        private const val GPS_RETRY_PROBE_MS = 250L
        private const val GPS_RETRY_MIN_RUNNING_MS = 1_200L

        // Show the startup overlay only once per process.
        private val startupShownOnce = AtomicBoolean(false)

        fun factory(
            pointsRepository: PointsRepository,
            routesRepository: RoutesRepository,
            routingRepository: RoutingRepository,
            progressRepository: ProgressRepository,
            locationProvider: DeviceLocationProvider,
            userSettingsStore: UserSettingsStore,
            coopApi: CoopApi,
            authRepository: AuthRepository,
            myUserId: String,
            api: ValrodexApi,
            arAvailability: () -> Boolean,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Builds a MapHomeViewModel whatever class is requested; the cast is unchecked.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MapHomeViewModel(
                    pointsRepository,
                    routesRepository,
                    routingRepository,
                    progressRepository,
                    locationProvider,
                    userSettingsStore,
                    coopApi,
                    authRepository,
                    myUserId,
                    api,
                    arAvailability,
                ) as T
        }
    }
}
