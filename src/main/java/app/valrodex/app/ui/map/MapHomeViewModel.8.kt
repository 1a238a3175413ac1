package app.valrodex.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.app.ui.startup.StartupRules
import app.valrodex.app.ui.startup.StartupStep
import app.valrodex.app.ui.startup.StartupStepStatus
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.network.ValrodexApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows one part of the MapHomeViewModel class: startup sequencing,
// back-button handling, and loading of the map data. The members below are
// declared in other parts of the class and are used here:
//
// fun publishRouteStarts(result: Any?)
// fun startFindsWatch() / fun dismissRouteSheet() / fun dismissPointSheet() / fun stopNavigation() / fun clearRoute(...) / fun clearSelectedPoint()
// val initialPosition: LatLng? / val selectedPoint: PointDto? / val selectedRoute: RouteDto? / val routePanelAnchor: RoutePanelAnchor / val pointPanelAnchor: RoutePanelAnchor / var focusedStopIndex: Int? / var cameraCommand: RouteCameraCommand / var followUser: Boolean / var recenterToken: Int
// var showPuzzleDialog: Boolean / var startup: StartupState / var collectibles: List<PointDto> / var mapError: MapMessage?
// fetchFinds() / val approach: ApproachRoute?
class MapHomeViewModel(
    private val routesRepository: RoutesRepository,
    private val locationProvider: DeviceLocationProvider,
    private val progressRepository: ProgressRepository,
    private val api: ValrodexApi,
    private val startupStartedAtMs: Long,
) : ViewModel() {

    private var cameraToken = 0
    private var startupGpsStop: (() -> Unit)? = null
    private var startupGpsDone = false
    private var startupHideScheduled = false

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
            delay(4_000)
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
            runCatching { api.bots("warsaw") }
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

    companion object {
    }
}
