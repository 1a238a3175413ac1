package app.valrodex.app.ui.map

import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.location.track.DistanceSummaryDto
import app.valrodex.core.location.track.DistanceTracker
import app.valrodex.core.location.track.DistanceUploader
import app.valrodex.core.location.track.LocationFix
import app.valrodex.core.location.track.TrackMode
import app.valrodex.core.settings.TravelMode
import app.valrodex.core.settings.UserSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MapHomeViewModel(

    // ── Live fleet + own location ────────────────────────────────────────────
    val lobbyPucks: StateFlow<List<LobbyPuck>>,
    private val locationProvider: DeviceLocationProvider,
    private val userSettingsStore: UserSettingsStore,

    // ── Collador de distància ──
    private val distanceTracker: DistanceTracker,
    private val distanceUploader: DistanceUploader,
    private val distanceFeed: DistanceFeed,

    // Start of the "signing in" GPS overlay, in elapsedRealtime.
    private val gpsOverlaySinceUptimeMs: Long,
) : ViewModel() {

    // GPS fix freshness, derived from SystemClock.elapsedRealtime() — monotonic
    // uptime that includes deep sleep, so a fix from yesterday can't read as
    // fresh. gpsFixAtUptimeMs = 0 means no fix has ever been seen.
    var gpsFixSnapshot by mutableStateOf(GpsFixSnapshot(null, 0L, null))
        private set
    var gpsRetry by mutableStateOf(GpsRetryState.IDLE)
        private set
    private var gpsFixAtUptimeMs: Long = 0L
    private var gpsAccuracyM: Double? = null
    private var gpsPermissionDenials: Int = 0
    private var gpsRetryJob: Job? = null

    // Atura les actualitzacions de posició del loop de distància.
    private var distanceStopFixes: (() -> Unit)? = null

    private suspend fun refreshDistanceSummary(): DistanceSummaryDto? {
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
                // Updates are started only once. The stored stop function is what the finally
                // block uses to end them.
                if (distanceStopFixes == null) {
                    distanceStopFixes = locationProvider.startUpdates { loc -> onDistanceFix(loc) }
                }
                // Mode segons la preferència de l'usuari.
                distanceTracker.setMode(distanceModeFrom(userSettingsStore.current().travelMode))
                val now = SystemClock.elapsedRealtime()
                // The loop ticks every 5 s, but the summary is refreshed at most once per 60 s.
                if (now - lastSummaryRefresh >= 60_000L) {
                    refreshDistanceSummary()
                    lastSummaryRefresh = now
                }
                delay(5_000)
            }
        } finally {
            distanceStopFixes?.invoke()
            distanceStopFixes = null
            // The feed is cleared only if it is still this instance's, so a feed installed by
            // someone else is left in place.
            if (DistanceHud.feed === distanceFeed) {
                DistanceHud.feed = null
            }
            DistanceHud.refresh = null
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

    private fun recordKnownFix() {
        gpsFixAtUptimeMs = SystemClock.elapsedRealtime()
        gpsAccuracyM = null
    }

    private fun hasFreshFix(
        nowMs: Long = SystemClock.elapsedRealtime(),
    ): Boolean = gpsFixAtUptimeMs != 0L && (nowMs - gpsFixAtUptimeMs) <= STALE_WARNING_AFTER_MS

    private fun computeGpsFixSnapshot(nowMs: Long): GpsFixSnapshot = GpsFixSnapshot(
        freshnessMs = if (gpsFixAtUptimeMs == 0L) null else nowMs - gpsFixAtUptimeMs,
        overlayAgeMs = nowMs - gpsOverlaySinceUptimeMs,
        accuracyM = gpsAccuracyM,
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
     *  probing the cached location, then reports IDLE or FAILED. */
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
                // Also probe the cached location on each tick.
                while (SystemClock.elapsedRealtime() - started < GPS_RETRY_TIMEOUT_MS) {
                    if (locationProvider.lastKnown() != null) {
                        // Stamps the current time without accuracy; the cached location's own age
                        // is not used.
                        recordKnownFix()
                        break
                    }
                    delay(GPS_RETRY_PROBE_MS)
                }
            } finally {
                // Updates are stopped even if the job is cancelled.
                stop()
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            // RUNNING lasts at least 1.2 s. Example: a cached location found after 250 ms waits
            // 950 ms more.
            if (elapsed < GPS_RETRY_MIN_RUNNING_MS) delay(GPS_RETRY_MIN_RUNNING_MS - elapsed)
            gpsRetry = if (hasFreshFix()) GpsRetryState.IDLE else GpsRetryState.FAILED
        }
    }

    companion object {
        /** Age after which a GPS fix no longer counts as fresh. */
        private const val STALE_WARNING_AFTER_MS = 60_000L
        /** Refresh cadence of the GPS overlay snapshot. */
        private const val GPS_GRACE_TICK_MS = 1_000L
        private const val GPS_RETRY_TIMEOUT_MS = 6_000L
        private const val GPS_RETRY_PROBE_MS = 250L
        private const val GPS_RETRY_MIN_RUNNING_MS = 1_200L
    }
}
