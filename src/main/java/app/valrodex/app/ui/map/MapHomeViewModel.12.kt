package app.valrodex.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.valrodex.core.coop.CoopApi
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.unlockRules
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.settings.UserSettingsStore
import kotlinx.coroutines.launch
import kotlin.math.abs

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
    /** Whether AR is available. */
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

    // bumped on every camera command so repeated commands are told apart
    private var cameraToken = 0
    /**
     * Set when the user pans during an approach.
     */
    private var skipAutoNavFollow = false
    /**
     * Wall-clock ms before which background taps are ignored; 0 never suppresses.
     */
    private var suppressMapClearUntilMs = 0L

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
        puzzlePrompt = unlockRules(stop.point).puzzlePrompt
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
