package app.valrodex.app.ui.map

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.app.ui.map.arcore.ArRouteCache
import app.valrodex.app.ui.map.arcore.RouteStartsRefresh
import app.valrodex.app.ui.startup.StartupState
import app.valrodex.app.ui.startup.StartupStep
import app.valrodex.app.ui.startup.StartupStepStatus
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.location.DeviceLocationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import java.util.concurrent.atomic.AtomicBoolean

class MapHomeViewModel(
    private val routesRepository: RoutesRepository,
    private val locationProvider: DeviceLocationProvider,
    internal val arRouteCache: ArRouteCache,
) : ViewModel() {

    companion object {
        // Show the startup overlay only once per process.
        private val startupShownOnce = AtomicBoolean(false)
    }

    // Periodic refresh of the route starts and the AR route details while the map is shown.
    private var arRouteWatch: Job? = null
    private var arWatchLat: Double? = null
    private var arWatchLng: Double? = null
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

    fun onMapReady() { markStartupStep(StartupStep.Map, StartupStepStatus.Done) }

    // ── startup ─────────────────────────────────────────────────────────────

    private fun startStartup() {
        // The flag is shared by every instance in the process, so only the first caller gets the
        // overlay. Later ones get the skipped state.
        if (!startupShownOnce.compareAndSet(false, true)) {
            setStartup(StartupState.skipped())
            return
        }
        // Hard deadline, so the overlay can't stay up if a step stalls.
        viewModelScope.launch {
            delay(12_000)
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
            // Null on timeout, so setArSupported receives null rather than false in that case.
            val ok = withTimeoutOrNull(2_500) { probe.await() }
            setArSupported(ok)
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
        repeat(3) { i ->
            last = withContext(Dispatchers.IO) { probeAr() }
            // The lambda is inline, so this returns from probeArSupport, not just from the current
            // iteration.
            if (last) return last
            if (i < 2) delay(700)
        }
        return last
    }

}
