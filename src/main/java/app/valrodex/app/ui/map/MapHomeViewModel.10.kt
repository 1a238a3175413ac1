package app.valrodex.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.network.isOfflineFailure
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapHomeViewModel(
    private val routingRepository: RoutingRepository,
    private val locationProvider: DeviceLocationProvider,
) : ViewModel() {

    private var skipAutoNavFollow = false
    private var lastRouteOrigin: LatLng? = null
    private var rerouteJob: Job? = null
    private var cameraToken = 0

    // Re-plans the approach every few seconds while it is active; ends on arrival
    // or when the approach is cleared.
    private fun startRerouteLoop() {
        // Cancelling first keeps a single reroute loop running.
        rerouteJob?.cancel()
        rerouteJob = viewModelScope.launch {
            while (approach != null) {
                delay(4000L)
                val target = approachTarget ?: break
                // Checked again because the approach can be cleared during the four-second delay.
                if (approach == null) break
                // With no fix this tick, the loop skips routing and tries again on the next tick.
                val loc = locationProvider.lastKnown() ?: continue
                val pos = LatLng(loc.lat, loc.lng)
                // Within 20 m of the target counts as arrival, which ends navigation and this
                // loop.
                if (Geo.distanceMeters(pos, LatLng(target.lat, target.lng)) <= 20.0) {
                    stopNavigation()
                    showNotice(MapMessage.ApproachArrived)
                    break
                }
                // Only ask for a new route once the user has moved far enough.
                val last = lastRouteOrigin
                // Reroutes only after moving at least 10 m from the last route's origin; moving 8
                // m keeps the current route.
                if (last == null || Geo.distanceMeters(pos, last) >= 10.0) {
                    routingRepository.approach(
                        fromLng = loc.lng,
                        fromLat = loc.lat,
                        toLng = target.lng,
                        toLat = target.lat,
                    ).onSuccess {
                        // The reply can arrive after the approach was cleared or retargeted, so it
                        // is kept only if the same target is still active.
                        if (approach != null && approachTarget == target) {
                            approach = it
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
            val deadline = System.currentTimeMillis() + 20_000L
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
                delay(300)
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
                approach = it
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

}
