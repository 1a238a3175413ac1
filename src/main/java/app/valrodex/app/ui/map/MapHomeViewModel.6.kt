package app.valrodex.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.app.ui.map.arcore.ArRouteCache
import app.valrodex.app.ui.map.arcore.ArRouteInputs
import app.valrodex.app.ui.map.arcore.RouteStartsRefresh
import app.valrodex.app.ui.map.arcore.RouteStartsState
import app.valrodex.app.ui.startup.StartupState
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.model.ApproachRoute
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.RouteRunDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapHomeViewModel(
    private val routesRepository: RoutesRepository,
    private val progressRepository: ProgressRepository
) : ViewModel() {

    private var arWatchLat: Double? = null
    private var arWatchLng: Double? = null
    private var noticeJob: Job? = null

    var showRouteSheet by mutableStateOf(false)
        private set

    var routePanelAnchor by mutableStateOf<RoutePanelAnchor?>(null)
        private set

    var pointPanelAnchor by mutableStateOf<RoutePanelAnchor?>(null)
        private set

    var focusedStopIndex by mutableStateOf<Int?>(null)
        private set

    var cameraCommand by mutableStateOf<RouteCameraCommand?>(null)
        private set

    var followUser by mutableStateOf(false)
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

    var mapError by mutableStateOf<MapMessage?>(null)

    var mapNotice by mutableStateOf<MapMessage?>(null)
        private set

    // Shows a notice and clears it after 4 seconds unless a newer one replaced it.
    private fun showNotice(message: MapMessage) {
        mapNotice = message
        // Cancelling the earlier timer keeps it from clearing this newer notice before its full 4
        // seconds.
        noticeJob?.cancel()
        noticeJob = viewModelScope.launch {
            delay(4000L)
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

    var routeLoading by mutableStateOf(false)
        private set

    var approach by mutableStateOf<ApproachRoute?>(null)
        private set

    var approachTarget by mutableStateOf<NavTarget?>(null)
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

    // The user's current run, only while its status is "active".
    private val activeRun: RouteRunDto?
        get() = progressRepository.stats.value?.activeRun?.takeIf {
            it.status == "active"
        }

    var startup by mutableStateOf(StartupState())
        private set

    var arSupported by mutableStateOf<Boolean?>(null)
        private set

    internal val arRouteCache = ArRouteCache(
        fetchRoute = { id -> routesRepository.getRoute(id).getOrNull() }
    )
    var arRouteVersion by mutableIntStateOf(0)
        internal set

    var routeStartsState by mutableStateOf(RouteStartsState.Loading)
        private set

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
        routeStarts = result.getOrNull().orEmpty().mapNotNull { route ->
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

}
