package app.valrodex.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.network.ApiException
import kotlinx.coroutines.launch

class MapHomeViewModel(
    private val routesRepository: RoutesRepository,
    private val progressRepository: ProgressRepository,
    private val locationProvider: DeviceLocationProvider,
) : ViewModel() {

    /**
     * Each camera command takes a freshly incremented value, so two commands for the same route or
     * stop still differ in their token.
     */
    private var cameraToken = 0

    fun openRoute(routeId: String) {
        setRouteLoading(true)
        clearApproach()
        viewModelScope.launch {
            routesRepository.getRoute(routeId)
                .onSuccess { route ->
                    setSelectedRoute(route)
                    setRoutePanelAnchor(RoutePanelAnchor.Peek)
                    setShowRouteSheet(false)
                    setFocusedStopIndex(null)
                    clearSelectedPoint()
                    setMapError(null)
                    // If the active run already belongs to this route, the camera follows the user
                    // and the overview command is skipped.
                    val joinedRoute = getActiveRun()?.routeId == route.id
                    setFollowUser(joinedRoute)
                    if (!joinedRoute) {
                        cameraToken += 1
                        setCameraCommand(RouteCameraCommand.Overview(route.id, cameraToken))
                    }
                }
                .onFailure { t -> setMapError(MapMessage.RouteLoadFailed(t)) }
            // Runs after either branch, so loading is cleared on failure too.
            setRouteLoading(false)
        }
    }

    fun startTour(hasLocationPermission: Boolean, onRequestPermission: () -> Unit) {
        val route = getSelectedRoute() ?: return
        if (!hasLocationPermission) {
            // Keep an explanation visible while the permission is requested.
            onRequestPermission()
            setMapError(MapMessage.LocationNeededForStart)
            return
        }
        setTourBusy(true)
        viewModelScope.launch {
            setMapNotice(null)
            val seed = locationProvider.lastKnown()
            // Without a last known fix no run is started; busy is cleared here because the final
            // reset below is never reached.
            if (seed == null) {
                retryGpsFix()
                setTourBusy(false)
                return@launch
            }
            progressRepository.startRun(route.id, seed.lat, seed.lng)
                .onSuccess { run ->
                    setMapError(null)
                    clearApproach()
                    // Starting a tour switches the camera to follow the user.
                    setFollowUser(true)
                    setFocusedStopIndex(null)
                    // The first stop is completed at once at the start location. The run still
                    // counts as started if this fails, so stop 0 is focused for a manual retry.
                    progressRepository.completeStop(run.id, "gps", seed.lat, seed.lng)
                        .onSuccess { (_, completed) ->
                            if (completed) showNotice(MapMessage.RouteCompleted)
                        }
                        .onFailure { throwable ->
                            setMapError(MapMessage.StartedButFirstStopFailed(throwable))
                            setFocusedStopIndex(0)
                        }
                    setRoutePanelAnchor(RoutePanelAnchor.Peek)
                    PuckEmoteSignals.post("route-start")
                }
                .onFailure { throwable -> setMapError(MapMessage.OperationFailed(throwable)) }
            setTourBusy(false)
        }
    }

    fun completeCurrentStop(method: String = "gps", puzzleAnswer: String? = null) {
        // When a route is selected, only complete a stop of the run that belongs to it.
        val run = getActiveRun()?.takeIf {
            // With no route selected, any active run may be completed.
            getSelectedRoute() == null || getSelectedRoute()?.id == it.routeId
        } ?: return
        setTourBusy(true)
        viewModelScope.launch {
            setMapNotice(null)
            val known = locationProvider.lastKnown()
            // Coordinates are passed as null when no fix is known.
            progressRepository.completeStop(run.id, method, known?.lat, known?.lng, puzzleAnswer)
                .onSuccess { (updated, completed) ->
                    setMapError(null)
                    if (completed) {
                        showNotice(MapMessage.RouteCompleted)
                    } else {
                        val selected = getSelectedRoute()
                        // Maps the run's stop position to a list index, e.g. positions [1, 2, 3]
                        // with current position 2 give index 1. No match gives -1, which leaves
                        // focus and camera unchanged.
                        val nextIndex = selected?.stops?.indexOfFirst {
                            it.position == updated.currentStopPosition
                        }
                        if (selected != null && nextIndex != null && nextIndex >= 0) {
                            // Focus the camera on the next stop of the route.
                            setFocusedStopIndex(nextIndex)
                            cameraToken += 1
                            setCameraCommand(RouteCameraCommand.FocusStop(selected.id, nextIndex, cameraToken))
                        }
                    }
                    if (method == "puzzle") PuckEmoteSignals.post("puzzle-correct")
                }
                .onFailure { throwable ->
                    if (method == "puzzle" &&
                        throwable is ApiException &&
                        throwable.code == "puzzle_wrong"
                    ) {
                        PuckEmoteSignals.post("puzzle-wrong")
                    }
                    setMapError(MapMessage.OperationFailed(throwable))
                }
            setTourBusy(false)
        }
    }

    fun abandonTour() {
        // Abandons the active run even when it belongs to a route other than the selected one.
        val run = getActiveRun() ?: return
        setTourBusy(true)
        viewModelScope.launch {
            setMapNotice(null)
            progressRepository.abandonRun(run.id)
                .onSuccess {
                    setMapError(null)
                    showNotice(MapMessage.RouteAbandoned)
                }
                .onFailure { throwable -> setMapError(MapMessage.OperationFailed(throwable)) }
            setTourBusy(false)
        }
    }

}
