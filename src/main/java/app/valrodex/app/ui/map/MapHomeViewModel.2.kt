package app.valrodex.app.ui.map

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.arcore.ArRouteCache
import app.valrodex.app.ui.map.arcore.RouteStartsState
import app.valrodex.app.ui.startup.StartupState
import app.valrodex.core.coop.CoopApi
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.location.LocationWarmup
import app.valrodex.core.location.track.ActivityState
import app.valrodex.core.location.track.DistanceClient
import app.valrodex.core.location.track.DistanceTracker
import app.valrodex.core.location.track.DistanceUploader
import app.valrodex.core.location.track.StepSample
import app.valrodex.core.location.track.TrackMode
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.settings.UserSettingsStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
    private val api: ValrodexApi,
    /** Tells whether AR is available on this device; invoked on demand. */
    private val arAvailability: () -> Boolean,
) : ViewModel() {

    private var arRouteWatch: Job? = null
    private var arWatchLat: Double? = null
    private var arWatchLng: Double? = null
    private var cameraToken = 0
    private var distanceStopFixes: (() -> Unit)? = null
    private var findsWatch: Job? = null
    private var lastAutoCompleteKey: String? = null
    private var lastRouteOrigin: LatLng? = null
    private var lobbyStopFixes: (() -> Unit)? = null
    private var noticeJob: Job? = null
    private var rerouteJob: Job? = null
    private var startupHideScheduled = false
    private var suppressMapClearUntilMs = 0L

    var skipAutoNavFollow: Boolean = false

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
        DistanceClient({ authRepository.session.value?.accessToken }),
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
    private var gpsAccuracyM: Double? = null
    private var gpsFixAtUptimeMs: Long = 0
    private var gpsPermissionDenials = 0
    /**
     * Captured once, when the ViewModel is constructed, on the same elapsedRealtime clock used for
     * sensor samples.
     */
    private val gpsOverlaySinceUptimeMs = SystemClock.elapsedRealtime()
    /**
     * Starts with no accuracy and a zero fix time.
     */
    private var gpsFixSnapshot by mutableStateOf(
        GpsFixSnapshot(
            accuracyM = null,
            fixAtUptimeMs = 0,
        ),
    )
    private var gpsRetry by mutableStateOf(GpsRetryState.IDLE)
    private var gpsRetryJob: Job? = null

    init {
        viewModelScope.launch { gpsOverlayLoop() }
    }

    /** The user's stats from the progress repository. */
    val stats: StateFlow<UserStatsDto> = progressRepository.stats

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
        private set
    var focusBotCode by mutableStateOf<String?>(null)
        private set
    var focusedFind by mutableStateOf<PointDto?>(null)
        private set
    var collectibles by mutableStateOf<List<PointDto>>(emptyList())
        private set
    var routeStarts by mutableStateOf<List<RouteDto>>(emptyList())
        private set
    var mapError by mutableStateOf<String?>(null)
        private set
    var mapNotice by mutableStateOf<String?>(null)
        private set
    var routeLoading by mutableStateOf(false)
        private set
    var approach by mutableStateOf<List<LatLng>?>(null)
        private set
    var approachTarget by mutableStateOf<LatLng?>(null)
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
    var puzzleForStop by mutableStateOf(true)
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

    private val arRouteCache = ArRouteCache()
    var arRouteVersion by mutableIntStateOf(0)
        private set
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

    companion object {
        private const val AR_CHECK_ATTEMPTS = 3
        private const val AR_CHECK_RETRY_MS = 700L
        /**
         * Both intervals are in milliseconds: 15 s between idle lobby polls and 5 s between
         * presence updates.
         */
        const val LOBBY_IDLE_POLL_MS = 15_000L
        const val PRESENCE_INTERVAL_MS = 5_000L

        /** Whether the startup screen has been shown in this process. */
        private val startupShownOnce = AtomicBoolean(false)
    }
}
