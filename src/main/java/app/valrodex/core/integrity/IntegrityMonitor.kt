package app.valrodex.core.integrity

import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.integrity.IntegrityPolicy.CLOCK_SKEW_BLOCK_MS
import app.valrodex.core.integrity.IntegrityPolicy.CLOCK_SKEW_JITTER_MS
import app.valrodex.core.integrity.IntegrityPolicy.CLOCK_SKEW_WARN_MS
import app.valrodex.core.integrity.IntegrityPolicy.MAX_TRUSTED_ACCURACY_M
import app.valrodex.core.integrity.IntegrityPolicy.SAME_REASON_WINDOW_MS
import app.valrodex.core.integrity.IntegrityPolicy.STEP_MISMATCH_DISTANCE_M
import app.valrodex.core.integrity.IntegrityPolicy.STEP_MISMATCH_MAX_AVG_MPS
import app.valrodex.core.integrity.IntegrityPolicy.STEP_MISMATCH_MIN_AVG_MPS
import app.valrodex.core.integrity.IntegrityPolicy.STEP_MISMATCH_MIN_SECONDS
import app.valrodex.core.integrity.IntegrityPolicy.TELEPORT_BLOCK_MPS
import app.valrodex.core.integrity.IntegrityPolicy.TELEPORT_MAX_DT_SECONDS
import app.valrodex.core.integrity.IntegrityPolicy.TELEPORT_MIN_DT_SECONDS
import app.valrodex.core.integrity.IntegrityPolicy.TELEPORT_WARN_MPS
import app.valrodex.core.integrity.IntegrityReason.CLOCK_SKEW
import app.valrodex.core.integrity.IntegrityReason.DEVELOPER_OPTIONS
import app.valrodex.core.integrity.IntegrityReason.MOCK_PROVIDER
import app.valrodex.core.integrity.IntegrityReason.STEP_MISMATCH
import app.valrodex.core.integrity.IntegrityReason.TELEPORT
import app.valrodex.core.integrity.IntegritySeverity.BLOCK
import app.valrodex.core.integrity.IntegritySeverity.WARN
import kotlin.math.abs

/**
 * Stateful detector. Feed every [FixSample] from the location stream; returns
 * zero or more [IntegrityEvent]s per fix.
 *
 * All windows advance on every fix; only emission of BLOCK events is debounced
 * ([SAME_REASON_WINDOW_MS] per reason).
 *
 * Trust gate for teleport/stepMismatch: a fix is "trusted" only when its
 * accuracy is unknown or ≤ [IntegrityPolicy.MAX_TRUSTED_ACCURACY_M] AND the
 * GNSS satellite count is unknown or > 0. Untrusted fixes never trigger
 * teleports; in the steps window they latch the window invalid and restart it.
 */
class IntegrityMonitor(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Held only so the next fix can form a pair; reset() clears it, making the next fix a first
    // fix again.
    private var previous: FixSample? = null
    // Keyed by reason and stamped with the injected clock, not fix time; replaced wholesale on
    // each emitted BLOCK.
    private var lastBlockAtMs: Map<IntegrityReason, Long> = emptyMap()
    // Developer options are reported at most once between resets, even if the signal keeps
    // changing.
    private var reportedDeveloperOptions = false

    // stepMismatch window state (see onFix).
    private var stepBaseline: Long? = null
    private var windowStartElapsedMs: Long? = null
    private var windowMeters = 0.0
    private var windowValid = true

    // Wall-vs-monotonic clock offset, set from the first fix.
    private var clockOffsetMs: Long? = null

    fun reset() {
        previous = null
        lastBlockAtMs = emptyMap()
        reportedDeveloperOptions = false
        stepBaseline = null
        windowStartElapsedMs = null
        windowMeters = 0.0
        windowValid = true
        clockOffsetMs = null
    }

    // Fixes are expected in arrival order; every window and baseline compares the new fix with the
    // one from the previous call.
    fun onFix(fix: FixSample, signals: DeviceSignals = DeviceSignals()): List<IntegrityEvent> {
        val now = clock()
        val out = mutableListOf<IntegrityEvent>()

        // Instant — cannot contradict itself on a single sample.
        if (fix.mockLike) {
            // Goes through emit, so a stream of mock fixes yields one BLOCK per 60 s, not one per
            // fix.
            out.emit(now, MOCK_PROVIDER, BLOCK, buildMap<String, String> {
                put("source", if (fix.isMock) "isMock" else "isFromMockProvider")
                puts("accuracyM", fix.accuracyM)
                fix.provider?.let { put("provider", it) }
                put("mockFlag", fix.isMock.toString())
            })
        }
        if (!reportedDeveloperOptions &&
            (signals.developerOptionsEnabled || signals.adbEnabled)
        ) {
            reportedDeveloperOptions = true
            out += IntegrityEvent(
                DEVELOPER_OPTIONS,
                WARN,
                mapOf(
                    "developerOptions" to signals.developerOptionsEnabled.toString(),
                    "adbEnabled" to signals.adbEnabled.toString(),
                ),
            )
        }

        // The run branch below fires only on the first fix, since this block always ends in
        // stepMismatch and yields Unit.
        previous?.let { prev ->
            val dtSeconds = (fix.elapsedRealtimeMs - prev.elapsedRealtimeMs) / 1000.0
            val meters = Geo.distanceMeters(
                LatLng(prev.lat, prev.lng),
                LatLng(fix.lat, fix.lng),
            )

            // Trust-gated teleport verdict.
            val dtSane = dtSeconds in TELEPORT_MIN_DT_SECONDS..TELEPORT_MAX_DT_SECONDS
            // Both fixes are checked against the current satellite count; only accuracy differs
            // per fix.
            if (dtSane && fixTrusted(prev, signals) && fixTrusted(fix, signals)) {
                // The dt band keeps dt at least 1 s, so no division by zero. Example: 500 m in 10
                // s is 50 m/s, which blocks.
                val speed = meters / dtSeconds
                when {
                    // A debounced BLOCK adds nothing and does not fall through to the WARN branch.
                    speed > TELEPORT_BLOCK_MPS -> out.emit(now, TELEPORT, BLOCK,
                        mapOf("meters" to meters.round1(), "seconds" to dtSeconds.round1(),
                            "speedMps" to speed.round1()))
                    speed > TELEPORT_WARN_MPS -> out += IntegrityEvent(TELEPORT, WARN,
                        mapOf("meters" to meters.round1(), "seconds" to dtSeconds.round1(),
                            "speedMps" to speed.round1()))
                }
            }

            // Clock skew; pairs less than half a second apart are skipped.
            if (dtSeconds >= 0.5) {
                // Example: wall 1 000 000 ms, elapsed 400 000 ms gives offset 600 000. Setting the
                // wall clock back 6 s gives drift -6 000, which blocks.
                val offset = fix.timeMs - fix.elapsedRealtimeMs
                val baseline = clockOffsetMs
                if (baseline == null) {
                    clockOffsetMs = offset
                } else {
                    val drift = offset - baseline
                    when {
                        // Backward-only BLOCK; the trigger moves the baseline so
                        // the next check fires on further deviation.
                        drift <= -CLOCK_SKEW_BLOCK_MS -> {
                            out.emit(now, CLOCK_SKEW, BLOCK, mapOf("driftMs" to "$drift"))
                            clockOffsetMs = offset
                        }
                        drift >= CLOCK_SKEW_WARN_MS -> {
                            out += IntegrityEvent(CLOCK_SKEW, WARN, mapOf("driftMs" to "$drift"))
                            clockOffsetMs = offset
                        }
                        // Small corrections slide the baseline; larger drift
                        // below a threshold keeps comparing against the old one.
                        abs(drift) <= CLOCK_SKEW_JITTER_MS -> clockOffsetMs = offset
                    }
                }
            }

            stepMismatch(out, now, fix, signals, meters, dtSeconds, dtSane, prev)
        } ?: run {
            // The first fix sets the clock baseline even though it has no pair, so drift is
            // measured from here.
            clockOffsetMs = fix.timeMs - fix.elapsedRealtimeMs
            if (stepBaseline == null && stepsUsable(signals)) stepBaseline = signals.stepCounterTotal
            windowStartElapsedMs = fix.elapsedRealtimeMs
        }

        previous = fix
        return out
    }

    private fun stepMismatch(
        out: MutableList<IntegrityEvent>,
        now: Long,
        fix: FixSample,
        signals: DeviceSignals,
        meters: Double,
        dtSeconds: Double,
        dtSane: Boolean,
        prev: FixSample,
    ) {
        // Any reading without counter, permission or total drops the whole window. The next usable
        // reading anchors afresh.
        if (!stepsUsable(signals)) {
            // Sensor unusable: drop the window.
            stepBaseline = null
            windowStartElapsedMs = null
            windowMeters = 0.0
            windowValid = true
            return
        }
        val total = signals.stepCounterTotal
        if (total == null) return // usable=true implies non-null; compiler guard

        val baseline = stepBaseline
        if (baseline == null) {
            stepBaseline = total
            windowStartElapsedMs = fix.elapsedRealtimeMs
            windowMeters = 0.0
            windowValid = true
            return
        }
        // New steps since the baseline: re-anchor the window.
        if (total > baseline) {
            stepBaseline = total
            windowStartElapsedMs = fix.elapsedRealtimeMs
            windowMeters = 0.0
            windowValid = true
            return
        }

        // Once invalid, the window stays unjudged. Only new steps or an unusable sensor set
        // windowValid true again.
        if (!(dtSane && fixTrusted(prev, signals) && fixTrusted(fix, signals))) {
            // Gap or untrusted fix: latch the window invalid and restart it.
            windowValid = false
            windowMeters = 0.0
            windowStartElapsedMs = fix.elapsedRealtimeMs
            return
        }

        // Distance still accrues while invalid, but the early return below keeps it from being
        // judged.
        windowMeters += meters
        if (!windowValid) return

        val start = windowStartElapsedMs ?: return
        // Nothing is judged before 300 m, however long the window has run.
        if (windowMeters < STEP_MISMATCH_DISTANCE_M) return

        val seconds = (fix.elapsedRealtimeMs - start) / 1000.0
        // A zero duration maps to MAX_VALUE, which falls outside the speed band, so it never
        // emits.
        val avg = if (seconds > 0) windowMeters / seconds else Double.MAX_VALUE
        // Example: 300 m over 150 s is 2 m/s, which blocks. 300 m in 60 s is 5 m/s and is
        // discarded.
        if (avg in STEP_MISMATCH_MIN_AVG_MPS..STEP_MISMATCH_MAX_AVG_MPS &&
            seconds >= STEP_MISMATCH_MIN_SECONDS
        ) {
            out.emit(now, STEP_MISMATCH, BLOCK,
                mapOf("meters" to windowMeters.round1(), "seconds" to seconds.round1(),
                    "avgSpeedMps" to avg.round1(), "steps" to "0"))
        }
        // Window judged: start a new one.
        stepBaseline = total
        windowStartElapsedMs = fix.elapsedRealtimeMs
        windowMeters = 0.0
        windowValid = true
    }

    private fun stepsUsable(signals: DeviceSignals): Boolean =
        signals.stepCounterAvailable &&
            signals.stepPermissionGranted &&
            signals.stepCounterTotal != null

    // Null accuracy or a null satellite count counts as trusted. Zero satellites makes every fix
    // untrusted.
    private fun fixTrusted(fix: FixSample, signals: DeviceSignals): Boolean =
        (fix.accuracyM?.let { it <= MAX_TRUSTED_ACCURACY_M } ?: true) &&
            (signals.gnssSatellites?.let { it > 0 } ?: true)

    private fun MutableList<IntegrityEvent>.emit(
        now: Long,
        reason: IntegrityReason,
        severity: IntegritySeverity,
        evidence: Map<String, String>,
    ) {
        if (severity == BLOCK) {
            val last = lastBlockAtMs[reason]
            // Inclusive: a BLOCK exactly 60 000 ms after the last is still dropped. A dropped
            // BLOCK does not refresh the stamp.
            if (last != null && now - last <= SAME_REASON_WINDOW_MS) return
            lastBlockAtMs = lastBlockAtMs + (reason to now)
        }
        add(IntegrityEvent(reason, severity, evidence))
    }

    // One-decimal Double rendering for evidence maps (truncates toward zero).
    private fun Double.round1(): String = ((this * 10).toLong() / 10.0).toString()
}

/** Puts the string form of [value] only when it is non-null. */
private fun MutableMap<String, String>.puts(key: String, value: Any?) {
    if (value != null) put(key, value.toString())
}
