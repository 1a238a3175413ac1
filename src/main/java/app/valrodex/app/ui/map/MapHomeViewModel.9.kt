package app.valrodex.app.ui.map

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.model.unlockRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// This file shows one part of the MapHomeViewModel class. This part holds the finds
// refresh loop, the proximity gate checks, sheet dismissal and approach clearing.
// Members used here but declared in other parts:
//   val selectedPoint: PointDto?
//   val selectedRoute: RouteDto?
//   var showRouteSheet: Boolean
//   var routePanelAnchor: RoutePanelAnchor
//   var pointPanelAnchor: RoutePanelAnchor
//   var collectibles: List<PointDto>
//   var mapError: MapMessage?
//   var approach: ApproachRoute?
//   var approachTarget: NavTarget?
//   var approachLoading: Boolean
//   val tourBusy: Boolean
//   var nearNextStop: Boolean
//   var nearSelectedFind: Boolean
//   val activeRun: RouteRunDto?
//   fun completeCurrentStop(s: String, s1: String? = null)
class MapHomeViewModel(
    private val pointsRepository: PointsRepository,
    private val progressRepository: ProgressRepository,
    private val locationProvider: DeviceLocationProvider,
) : ViewModel() {
    val stats: StateFlow<UserStatsDto> = progressRepository.stats

    private var findsWatch: Job? = null
    private var lastAutoCompleteKey: String? = null
    private var lastRouteOrigin: LatLng? = null
    private var rerouteJob: Job? = null
    private var skipAutoNavFollow = false
    private var suppressMapClearUntilMs = 0L

    private fun startProximityGateLoop() {
        viewModelScope.launch {
            // Gates are recomputed only when stats or the selected route or point id changes, and
            // collectLatest cancels a check still running when a newer change arrives.
            combine(
                progressRepository.stats,
                snapshotFlow { selectedRoute?.id to selectedPoint?.id },
            ) { stats, selection ->
                stats to selection
            }
                .distinctUntilChanged()
                .collectLatest { updateProximityGates() }
        }
    }

    private suspend fun fetchFinds(): Result<List<PointDto>> {
        // A failed collectible request counts as empty, so it also falls through to the full city
        // list.
        val city = pointsRepository.listPoints("warsaw", "collectible")
            .getOrElse { emptyList() }
        // Falls back to all points of the city when no collectibles came back.
        val raw = if (city.isEmpty()) {
            pointsRepository.listPoints("warsaw")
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

    private suspend fun updateProximityGates() {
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

}
