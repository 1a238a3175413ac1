package app.valrodex.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.valrodex.core.geo.LatLng
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin wrapper around FusedLocationProviderClient that returns plain [LatLng].
 *
 * [lastKnown] is cache-first: it accepts a recent, accurate cached fused fix
 * and otherwise falls back to the best cached legacy-provider fix.
 * [startUpdates] is a continuous high-accuracy stream for the duration of a
 * collection session.
 *
 * Public entry points check ACCESS_FINE/COARSE_LOCATION before touching any
 * location API.
 */
class DeviceLocationProvider(context: Context) {

    internal val appContext = context.applicationContext
    private val fused = LocationServices.getFusedLocationProviderClient(appContext)

    // Active managed streams. Each restarts its own single registration on
    // resume (see [handleAppResumed]) with the same listener, so restarting
    // never needs a new lambda from the caller.
    private val streams = mutableListOf<FixStream>()
    private val streamsLock = Any()

    @Volatile
    private var lastFixAtMs: Long = 0L

    /** The newest fix any stream delivered, or null before the first one. */
    @Volatile
    var lastFix: LatLng? = null
        private set

    // Additional listeners the one process-wide resume callback fans out to,
    // so callers don't each register their own
    // [Application.ActivityLifecycleCallbacks].
    private val resumeListeners = mutableListOf<() -> Unit>()
    private val resumeLock = Any()
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var recoveryJob: Job? = null

    private val activityLifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = handleAppResumed()
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        // Single process-wide resume callback. Fail-safe: if the registration
        // itself fails, every other use of this provider still works — there's
        // simply no automatic resume recovery.
        try {
            (appContext as? Application)?.registerActivityLifecycleCallbacks(activityLifecycle)
        } catch (_: Throwable) {
            // fail-open: no automatic resume recovery this launch
        }
    }

    /**
     * Registers one additional listener fanned out whenever the hosting
     * process returns to the foreground; returns a token whose invocation
     * unregisters it.
     */
    fun onAppResumed(listener: () -> Unit): () -> Unit {
        synchronized(resumeLock) { resumeListeners += listener }
        return { synchronized(resumeLock) { resumeListeners -= listener } }
    }

    private fun handleAppResumed() {
        // Sampled before the listeners run, so the recovery decision reflects the stream as it was
        // on return to the foreground.
        val maySlowResume = locationStreamNeedsRestart(SystemClock.elapsedRealtime(), lastFixAtMs)
        // Fan out unconditionally to every registered resume listener — this
        // decides nothing about GPS recovery, which stays owned exclusively by
        // the stale-gated block below.
        val listeners = synchronized(resumeLock) { resumeListeners.toList() }
        // The snapshot lets a listener unregister itself during the fan-out; runCatching keeps one
        // throwing listener from skipping the rest or the recovery check below.
        listeners.forEach { runCatching { it() } }

        // Full stream restart + bounded current-location recovery is reserved
        // for a genuinely stale stream. A routine foreground return with
        // nothing active is ignored entirely below.
        if (!maySlowResume) return
        // Fail-open: without permission there is nothing we can do here.
        if (!hasLocationPermission()) return
        // No active stream — nothing to recover.
        if (activeStreamCount() == 0) return
        startRecovery()
    }

    private fun startRecovery() {
        // Only one recovery loop runs at a time; resumes while one is active are ignored.
        if (recoveryJob?.isActive == true) return
        recoveryJob = recoveryScope.launch {
            // Attempts 1 to 4 wait 2, 4, 8 and 16 s, so a recovery ends within about 30 s, or
            // sooner once a stream or probe fix makes the stream fresh again.
            var attempt = 1
            restartStreams()
            kickCurrentLocation()
            delay(resumeRecoveryDelayMs(attempt))
            while (
                !locationFixIsFresh(SystemClock.elapsedRealtime(), lastFixAtMs) &&
                resumeRecoveryCanRetry(attempt)
            ) {
                attempt += 1
                restartStreams()
                kickCurrentLocation()
                delay(resumeRecoveryDelayMs(attempt))
            }
        }
    }

    private fun restartStreams() {
        // Restarted outside the lock, so provider calls never run while holding it.
        synchronized(streamsLock) { streams.toList() }.forEach { it.restart() }
    }

    private fun activeStreamCount(): Int = synchronized(streamsLock) { streams.size }

    /**
     * One current-location probe per recovery attempt. A failure or null
     * result is ignored.
     */
    @SuppressLint("MissingPermission")
    private fun kickCurrentLocation() {
        if (!hasLocationPermission()) return
        runCatching {
            // There is no cancellation token, so a probe that resolves after recovery ends still
            // delivers to whatever streams exist at that moment.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { loc -> if (loc != null) deliverToStreams(loc) }
        }
    }

    private fun deliverToStreams(loc: Location) {
        synchronized(streamsLock) { streams.toList() }.forEach { it.notifyFix(loc) }
    }

    /**
     * Returns the fused last-known fix when it is recent and sufficiently
     * accurate, otherwise the best cached legacy-provider fix, or null.
     */
    @SuppressLint("MissingPermission")
    suspend fun lastKnown(): LatLng? = withContext(Dispatchers.IO) {
        if (!hasLocationPermission()) return@withContext null

        // 1) Instant, network-free cache hit — the common fast path.
        val cached = runCatching {
            // Blocks this IO thread for at most 1.5 s; a timeout or failure becomes null and falls
            // through to the legacy lookup.
            Tasks.await(fused.lastLocation, 1_500L, TimeUnit.MILLISECONDS)
        }.getOrNull()
        val now = System.currentTimeMillis()
        // Location.time is wall-clock UTC, hence currentTimeMillis. A fix 61 s old, or one
        // reporting 120 m accuracy, is rejected; a fix with no accuracy passes.
        if (cached != null && (now - cached.time) <= GPS_FIX_MAX_AGE_MS &&
            (!cached.hasAccuracy() || cached.accuracy <= MAX_ACCURACY_METERS)
        ) {
            return@withContext LatLng(cached.latitude, cached.longitude)
        }

        // 2) Legacy LocationManager fallback; NEVER synthesizes or defaults a
        //    location.
        bestLegacy()?.let { LatLng(it.latitude, it.longitude) }
    }

    /**
     * Streams fixes to [listener] from the fused provider, falling back to the
     * legacy GPS/network providers if the fused registration fails. Returns a
     * stop callback that removes the registration. Without location
     * permission nothing is registered and the returned callback does nothing.
     */
    @SuppressLint("MissingPermission")
    fun startUpdates(listener: (Location) -> Unit): () -> Unit {
        // Nothing is registered or listed, so the stop callback has nothing to undo.
        if (!hasLocationPermission()) return {}
        // Each active stream registers its OWN independent fused request +
        // callback so it can be stopped/restarted without touching (or
        // unregistering) any other concurrent stream's registration.
        val stream = FixStream { loc ->
            lastFixAtMs = SystemClock.elapsedRealtime()
            lastFix = LatLng(loc.latitude, loc.longitude)
            // Every fix passes through this wrapper, including recovery probes delivered via
            // notifyFix, so lastFixAtMs tracks both.
            listener(loc)
        }
        // Listed before starting so a recovery pass during start includes it; the stop callback
        // unlists it first so later passes skip it.
        synchronized(streamsLock) { streams += stream }
        stream.start()
        return {
            synchronized(streamsLock) { streams -= stream }
            stream.stop()
        }
    }

    /**
     * One self-contained active fused-location registration: holds its own
     * stop handle so [restart] can stop and re-register THIS stream's fused
     * request without touching any other concurrent stream.
     */
    private inner class FixStream(private val listener: (Location) -> Unit) {
        /**
         * Null while unregistered. start always stops the previous registration first, so one
         * stream never holds two.
         */
        private var stop: (() -> Unit)? = null

        /** Set once the stream is stopped for good, so a later restart does not re-register it. */
        private var stopped = false

        @Synchronized
        fun start() {
            stop?.invoke()
            stop = requestUpdates(listener)
        }

        @Synchronized
        fun stop() {
            stopped = true
            stop?.invoke()
            stop = null
        }

        /**
         * Monitors are reentrant, so calling the synchronized start from here does not deadlock.
         */
        @Synchronized
        fun restart() {
            if (!stopped) start()
        }

        /**
         * Dispatches a fix that arrived through a current-location recovery
         * probe (see [DeviceLocationProvider.kickCurrentLocation]) rather than
         * this stream's own ongoing fused registration — synchronized on the
         * same lock as start/stop/restart so delivery never races a concurrent
         * re-registration.
         */
        @Synchronized
        fun notifyFix(loc: Location) = listener(loc)
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates(listener: (Location) -> Unit): () -> Unit {
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest location of a batched result reaches the listener.
                result.lastLocation?.let(listener)
            }
        }
        // Targets one fix per second, and never faster than one every 0.5 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(UPDATE_MIN_INTERVAL_MS)
            .setMinUpdateDistanceMeters(0f) // emit even while stationary
            .setWaitForAccurateLocation(false)
            .build()

        var fusedOk = true
        // Only an exception thrown by the call itself selects the legacy path; the outcome of the
        // returned Task is not inspected.
        runCatching { fused.requestLocationUpdates(request, callback, Looper.getMainLooper()) }
            .onFailure { fusedOk = false }

        // Fallback: if the fused stream failed to register, drive the legacy
        // GPS/network providers directly so the stream still delivers fixes.
        if (!fusedOk) return startLegacy(listener)

        // Deliver the last known fused fix immediately, if there is one.
        fused.lastLocation.addOnSuccessListener { loc -> loc?.let(listener) }

        // Removes only this stream's callback, leaving other streams' registrations in place.
        return {
            runCatching { fused.removeLocationUpdates(callback) }
        }
    }

    /** Legacy GPS + network location providers as a fused-provider fallback. */
    @SuppressLint("MissingPermission")
    private fun startLegacy(listener: (Location) -> Unit): () -> Unit {
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // One listener serves both providers, so the single removeUpdates(ll) below unregisters
        // both.
        val ll = LocationListener { loc -> listener(loc) }
        val looper = Looper.getMainLooper()
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // Providers disabled at this moment are skipped and are not registered later, even if
        // enabled afterwards.
        providers.forEach { p ->
            if (lm.isProviderEnabled(p)) {
                // A failure on one provider does not prevent registering the other.
                runCatching {
                    @Suppress("DEPRECATION")
                    lm.requestLocationUpdates(p, UPDATE_INTERVAL_MS, UPDATE_MIN_METERS, ll, looper)
                }
            }
        }
        // Seed immediately with any valid best cached system fix — same
        // accuracy/recency gate as [bestLegacy], never synthesized.
        bestLegacy()?.let(listener)
        return { runCatching { lm.removeUpdates(ll) } }
    }

    /**
     * Most recent cached fix from the legacy GPS, network and passive
     * providers that is no older than [GPS_FIX_MAX_AGE_MS] and, when it
     * reports an accuracy, within [MAX_ACCURACY_METERS]. Null if disabled,
     * unpermitted, or nothing qualifies — never invents a coordinate.
     */
    @SuppressLint("MissingPermission")
    private fun bestLegacy(): Location? {
        if (!hasLocationPermission()) return null
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passive is read here for cached fixes, but startLegacy never registers it for updates.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        val now = System.currentTimeMillis()
        var best: Location? = null
        for (p in providers) {
            if (lm.isProviderEnabled(p)) {
                val loc = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
                // The newest qualifying fix wins, not the most accurate: a 50 s old, 10 m GPS fix
                // loses to a 5 s old, 80 m network fix.
                if ((now - loc.time) <= GPS_FIX_MAX_AGE_MS &&
                    (!loc.hasAccuracy() || loc.accuracy <= MAX_ACCURACY_METERS) &&
                    (best == null || loc.time > best.time)
                ) best = loc
            }
        }
        return best
    }

    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant is enough.
        return fine || coarse
    }

    private companion object {
        /**
         * Fixes reporting a worse accuracy are dropped by the cache gates; fixes without an
         * accuracy are kept.
         */
        const val MAX_ACCURACY_METERS = 100f
        const val UPDATE_INTERVAL_MS = 1_000L
        const val UPDATE_MIN_INTERVAL_MS = 500L
        /**
         * Distance filter for legacy providers only; the fused request uses 0 m.
         */
        const val UPDATE_MIN_METERS = 0.5f
    }
}
