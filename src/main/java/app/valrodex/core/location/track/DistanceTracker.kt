package app.valrodex.core.location.track

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Deterministic distance engine without Android dependencies. Every input carries an explicit
 * `timeMs`, so fix/step/activity sequences can be replayed with synthetic timestamps.
 *
 * Walk distance comes from the step path when a step sensor is present, otherwise from consistent
 * GPS fixes. Fixes with an implausible implied speed are rejected as impossible displacement.
 */
class DistanceTracker(initialMode: TrackMode = TrackMode.FOOT) {

    private data class StepEvent(val timeMs: Long, val steps: Int)

    private data class Anchor(val lat: Double, val lng: Double, val timeMs: Long, val accuracyM: Double)

    var mode: TrackMode = initialMode
        set(value) {
            // Setting the current mode again keeps the running epoch.
            if (value == field) return
            field = value
            // Restart the bounded-GPS epoch in the new mode.
            positionAnchor = null
            violationSinceMs = 0L
        }

    private var anchor: Anchor? = null
    private val stepLog = ArrayDeque<StepEvent>()

    // --- Activity / vehicle-freeze state ---
    private var activity: ActivityState = ActivityState.UNKNOWN
    private var activityConfidence = 0
    private var activityAtMs = 0L
    private var frozen = false
    private var frozenSinceMs = 0L
    private var freezeReason = FreezeReason.NONE
    private var smoothedSpeedMps = 0.0
    private var violationSinceMs = 0L // when mode/speed first contradicted for walking

    // --- Steps / calibration ---
    private var footMeters = 0.0
    private var bikeMeters = 0.0
    private var scooterMeters = 0.0
    private var stepsTotal = 0L
    private var lastStepSample: StepSample? = null
    private var strideMeters = 0.72 // updated only from consistent windows

    private var calibrateFromMs = 0L
    private var calStartLat = 0.0
    private var calStartLng = 0.0
    private var calibrateSteps = 0

    private var mismatchGpsMeters = 0.0
    private var mismatchWindowFromMs = 0L
    private var stepMismatch = false
    private var hasStepSensor = false

    // --- Bounded GPS when steps are unavailable ---
    private var positionAnchor: Anchor? = null

    private var lastEventMs = 0L

    fun onActivity(state: ActivityState, confidence: Int, timeMs: Long) {
        // Takes the maximum, so out-of-order events never move this back.
        lastEventMs = maxOf(lastEventMs, timeMs)
        activity = state
        activityConfidence = confidence.coerceIn(0, 100)
        activityAtMs = timeMs
        if (state.isVehicle) {
            freeze(FreezeReason.ACTIVITY_VEHICLE, timeMs)
        } else if (frozen && state == ActivityState.STILL) {
            // Resting while frozen: stay frozen; onFix retries the unfreeze.
        } else if (frozen) {
            tryUnfreeze(timeMs, smoothedSpeedMps)
        }
    }

    /** Meters added by this call. Walk mode only; cumulative sensor deltas are decomposed here. */
    fun onSteps(sample: StepSample): Double {
        lastEventMs = maxOf(lastEventMs, sample.timeMs)
        hasStepSensor = true
        val last = lastStepSample
        // The baseline advances before any check, so a rejected sample (reset, burst or
        // out-of-order) still becomes the reference for the next delta, and its steps are never
        // counted later.
        lastStepSample = sample
        if (last == null) {
            calibrateFromMs = sample.timeMs
            mismatchWindowFromMs = sample.timeMs
            return 0.0
        }
        if (sample.timeMs <= last.timeMs) return 0.0
        var delta = sample.totalSteps - last.totalSteps
        if (delta <= 0) return 0.0 // no new steps or a counter reset: never invent negative steps
        // Impossible step rate (> 3.5 steps/s): the sample is discarded.
        val dt = (sample.timeMs - last.timeMs) / 1000.0
        // Example: 10 steps in 2s is 5 steps/s, so the sample is dropped.
        val implausibleRate = delta / dt > 3.5
        if (implausibleRate) return 0.0

        // Steps are logged even outside walk mode and while frozen, so stepsInWindow still sees
        // them as evidence for unfreezing.
        stepLog.addLast(StepEvent(sample.timeMs, delta.toInt()))
        trimStepLog(sample.timeMs)

        if (mode != TrackMode.FOOT) {
            // Outside walk mode steps are logged but not counted.
            return 0.0
        }
        if (frozen) return 0.0
        stepsTotal += delta
        val meters = delta * strideMeters
        footMeters += meters
        calibrateSteps += delta.toInt()
        return meters
    }

    /** A GPS location update. [nowMs] defaults to the fix time. */
    fun onFix(fix: LocationFix, nowMs: Long = fix.timeMs): FixVerdict {
        lastEventMs = maxOf(lastEventMs, nowMs)
        if (fix.lat.isNaN() || fix.lat.isInfinite() || fix.lng.isNaN() || fix.lng.isInfinite() ||
            fix.lat !in -90.0..90.0 || fix.lng !in -180.0..180.0
        ) return reject(FixRejectReason.MALFORMED, 0.0)
        if (fix.isMock) return reject(FixRejectReason.MOCK, 0.0)
        // A missing or invalid accuracy falls back to exactly the rejection limit, so the fix
        // passes the next check.
        val accuracy = fix.accuracyM?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 } ?: 35.0
        if (accuracy > 35.0) return reject(FixRejectReason.LOW_ACCURACY, 0.0)
        // The future-skew check runs first, so a far-future fix is MALFORMED and never reaches the
        // staleness check.
        if (!isFiniteTime(fix.timeMs, nowMs)) return reject(FixRejectReason.MALFORMED, 0.0)
        if (nowMs - fix.timeMs > 10_000L) return reject(FixRejectReason.STALE, 0.0)

        val prev = anchor
        if (prev == null) {
            // The first valid fix only seeds the anchor and window starts; it never adds distance.
            anchor = Anchor(fix.lat, fix.lng, fix.timeMs, accuracy)
            calibrateFromMs = fix.timeMs
            calStartLat = fix.lat; calStartLng = fix.lng
            mismatchWindowFromMs = fix.timeMs
            return FixVerdict(true, 0.0, FixRejectReason.NONE, mode, frozen, 0.0)
        }

        // Rejecting non-increasing times here keeps dtMs positive for the gap and speed math
        // below.
        if (fix.timeMs <= prev.timeMs) return reject(FixRejectReason.DUPLICATE, 0.0)
        val dtMs = fix.timeMs - prev.timeMs
        val dtSec = dtMs / 1000.0

        // A gap longer than ~10s re-anchors instead of counting movement across the gap.
        if (dtMs > 10_000L) {
            anchor = Anchor(fix.lat, fix.lng, fix.timeMs, accuracy)
            positionAnchor = null
            resetCalibrationWindows(fix.timeMs)
            val speed = fix.speedMps?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
            // NaN keeps the implied speed across the gap out of the estimate; only a valid
            // reported speed updates it.
            updateSpeedEstimate(speed, Double.NaN)
            updateModeFromSpeed(fix.timeMs)
            return reject(FixRejectReason.GAP, 0.0)
        }
        if (dtMs < 500L) return reject(FixRejectReason.DUPLICATE, 0.0)

        val meters = haversineMeters(prev.lat, prev.lng, fix.lat, fix.lng)
        val impliedSpeed = meters / dtSec
        // Tolerance grows with the combined accuracy over a short interval, but never past 12 m/s.
        // Two 20 m fixes 1s apart give 20 m/s, capped to 12; the same fixes 10s apart give 2 m/s,
        // so the mode's max speed governs.
        val accuracyGate = (prev.accuracyM + accuracy) / dtSec * 0.5
        val speedCap = maxOf(mode.maxSpeedMps, minOf(accuracyGate, 12.0))
        // The 12 m/s ceiling applies even if the mode's max speed or the accuracy gate is higher.
        if (impliedSpeed > 12.0 || impliedSpeed > speedCap) {
            // Re-anchor on the suspect fix so the next consistent fix measures forward from here.
            anchor = Anchor(fix.lat, fix.lng, fix.timeMs, accuracy)
            positionAnchor = null
            resetCalibrationWindows(fix.timeMs)
            val speed = fix.speedMps?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
            updateSpeedEstimate(speed, impliedSpeed)
            updateModeFromSpeed(fix.timeMs)
            return reject(FixRejectReason.JUMP, impliedSpeed)
        }

        // Consistent fix: accept it and measure displacement from the previous anchor.
        val speed = fix.speedMps?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
        updateSpeedEstimate(speed, impliedSpeed)
        anchor = Anchor(fix.lat, fix.lng, fix.timeMs, accuracy)

        updateModeFromSpeed(fix.timeMs)
        // Runs after updateModeFromSpeed, so a freeze triggered by this fix wins over unfreezing
        // on the same fix.
        if (frozen) tryUnfreeze(fix.timeMs, smoothedSpeedMps)
        if (!frozen && mode.counts) {
            val add = if (mode == TrackMode.FOOT && hasStepSensor) {
                0.0 // walking distance is the step path; the GPS path is cross-check/calibration only
            } else {
                countWithoutSteps(prev, accuracy, meters, dtSec, speed, fix.timeMs)
            }
            add(add)
            // Calibration and mismatch windows only advance on fixes that count, and never while
            // frozen.
            observeCalibrationAndMismatch(meters, impliedSpeed, fix.timeMs)
            return FixVerdict(true, add, FixRejectReason.NONE, mode, frozen, impliedSpeed)
        }
        return FixVerdict(true, 0.0, FixRejectReason.NONE, mode, frozen, impliedSpeed)
    }

    /** Bounded GPS distance when the step path is not used. Stationary drift → 0. */
    private fun countWithoutSteps(
        prev: Anchor,
        accuracy: Double,
        movedM: Double,
        dtS: Double,
        reported: Double?,
        timeMs: Long,
    ): Double {
        val cap = if (mode == TrackMode.FOOT) 3.0 else mode.maxSpeedMps
        if (reported != null) {
            if (mode == TrackMode.FOOT && reported > 3.0) return 0.0 // foot mode, implausible speed
            // Example: foot mode, 1.4 m/s reported over 2s adds 2.8 m.
            return minOf(maxOf(reported, 0.0), cap) * dtS
        }
        // No device speed: accept only displacement epochs of at least 10s beyond the combined accuracy noise.
        val pa = positionAnchor
        if (pa == null) {
            // The first call only opens an epoch at the previous position and counts nothing.
            positionAnchor = Anchor(prev.lat, prev.lng, timeMs, prev.accuracyM)
            return 0.0
        }
        val epochDtS = (timeMs - pa.timeMs) / 1000.0
        if (epochDtS * 1000.0 < 10_000.0) return 0.0
        val epochMoved = haversineMeters(pa.lat, pa.lng, prev.lat, prev.lng)
        // Example: 20 m and 15 m accuracy give 25 m, so the epoch must have moved at least 25 m.
        val noise = sqrt(pa.accuracyM * pa.accuracyM + accuracy * accuracy)
        // The epoch restarts whether or not its movement counts, so sub-noise drift never
        // accumulates.
        positionAnchor = Anchor(prev.lat, prev.lng, timeMs, prev.accuracyM)
        if (epochMoved < 1.0 * noise) return 0.0 // bounded drift: ignore
        // Example: foot mode over a 12s epoch adds at most 36 m.
        return minOf(epochMoved, cap * epochDtS)
    }

    fun snapshot(): DistanceSnapshot = DistanceSnapshot(
        totalMeters = footMeters + bikeMeters + scooterMeters,
        footMeters = footMeters,
        bikeMeters = bikeMeters,
        scooterMeters = scooterMeters,
        steps = stepsTotal,
        mode = mode,
        frozen = frozen,
        freezeReason = freezeReason,
        stepSensorAvailable = hasStepSensor,
        stepMismatch = stepMismatch,
    )

    fun reset() {
        anchor = null
        stepLog.clear()
        activity = ActivityState.UNKNOWN
        activityConfidence = 0
        activityAtMs = 0L
        frozen = false
        frozenSinceMs = 0L
        freezeReason = FreezeReason.NONE
        smoothedSpeedMps = 0.0
        violationSinceMs = 0L
        footMeters = 0.0
        bikeMeters = 0.0
        scooterMeters = 0.0
        stepsTotal = 0L
        lastStepSample = null
        strideMeters = 0.72
        calibrateFromMs = 0L
        calStartLat = 0.0; calStartLng = 0.0
        calibrateSteps = 0
        mismatchGpsMeters = 0.0
        mismatchWindowFromMs = 0L
        stepMismatch = false
        positionAnchor = null
        lastEventMs = 0L
    }

    private fun add(meters: Double) {
        if (meters <= 0.0 || meters.isInfinite() || meters.isNaN()) return
        when (mode) {
            TrackMode.FOOT -> footMeters += meters
            TrackMode.BIKE -> bikeMeters += meters
            TrackMode.SCOOTER -> scooterMeters += meters
        }
    }

    private fun updateSpeedEstimate(reported: Double?, impliedMps: Double) {
        val sample = reported?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
            ?: impliedMps.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 && it <= 12.0 }
            ?: return
        // A zero estimate is seeded directly. Example: 2.0 smoothed and a 5.0 sample give 3.2.
        smoothedSpeedMps = if (smoothedSpeedMps <= 0.0) sample
        else 0.4 * sample + 0.6 * smoothedSpeedMps
    }

    /**
     * Stride-length calibration (cross-check only): update the length only from windows of at
     * least 20s with ≥20 steps, straight-line displacement ≥10m and a window speed between
     * 0.6 m/s and the mode's max speed. Candidates outside 0.45–1.20 m are discarded; EMA α = 0.10.
     */
    private fun observeCalibrationAndMismatch(movedM: Double, impliedMps: Double, timeMs: Long) {
        // 30s step-vs-GPS mismatch detector. (Only meaningful with a live step sensor; without one
        // there is no step path to contradict the GPS path.)
        mismatchGpsMeters += movedM
        val elapsed = timeMs - mismatchWindowFromMs
        if (elapsed >= 30_000L) {
            val steps = stepsInWindow(30_000L, timeMs)
            val stepMeters = steps * strideMeters
            // Set when at most one step covers GPS travel more than 50 m longer than the step path
            // in the 30s window.
            if (hasStepSensor && steps <= 1 && mismatchGpsMeters - stepMeters > 50.0) {
                stepMismatch = true
            }
            // More than two steps in the window clears the flag even if it was set in the same
            // pass.
            if (steps > 2) stepMismatch = false
            mismatchGpsMeters = 0.0
            mismatchWindowFromMs = timeMs
        }

        if (!hasStepSensor) return
        if (timeMs - calibrateFromMs < 20_000L) return
        val windowSteps = calibrateSteps
        val windowLat = calStartLat
        val windowLng = calStartLng
        val windowMeters = anchor?.let { haversineMeters(windowLat, windowLng, it.lat, it.lng) } ?: 0.0
        val windowDt = (timeMs - calibrateFromMs) / 1000.0
        val windowSpeed = if (windowDt > 0) windowMeters / windowDt else 0.0
        val ok = windowSteps >= 20 &&
            windowMeters >= 10.0 &&
            windowSpeed in 0.6..mode.maxSpeedMps &&
            impliedMps <= mode.maxSpeedMps
        if (ok) {
            // Example: 30 m over 40 steps gives 0.75 m per step.
            val candidate = windowMeters / windowSteps
            if (candidate in 0.45..1.20) {
                // Example: 0.72 stride and a 0.80 candidate give 0.728.
                strideMeters = 0.90 * strideMeters + 0.10 * candidate
            }
        }
        // The window restarts after every evaluation of 20s or more, whether or not it passed.
        calibrateFromMs = timeMs
        calStartLat = anchor?.lat ?: windowLat
        calStartLng = anchor?.lng ?: windowLng
        calibrateSteps = 0
    }

    private fun freeze(reason: FreezeReason, timeMs: Long) {
        if (!frozen) {
            frozen = true
            frozenSinceMs = timeMs
            freezeReason = reason
            violationSinceMs = 0L
            positionAnchor = null
            resetCalibrationWindows(timeMs)
        } else if (freezeReason != FreezeReason.ACTIVITY_VEHICLE && reason == FreezeReason.ACTIVITY_VEHICLE) {
            freezeReason = reason
        }
    }

    /**
     * Unfreeze only after ≥30s frozen, with no vehicle activity, recent steps or confident
     * walking activity, and a current speed within the mode's cap.
     */
    private fun tryUnfreeze(timeMs: Long, speedMpsNow: Double) {
        if (!frozen) return
        // The 30s hold counts from the first freeze, not the latest freeze attempt.
        if (timeMs - frozenSinceMs < 30_000L) return
        if (activity.isVehicle) return
        val recentSteps = stepsInWindow(30_000L, timeMs)
        val walkingActivity = activityConfidence >= 75 &&
            (activity == ActivityState.WALKING || activity == ActivityState.RUNNING ||
                (activity == ActivityState.ON_BICYCLE && mode != TrackMode.FOOT))
        val consistentEvidence = recentSteps >= 5 || walkingActivity
        if (!consistentEvidence) return
        val cap = when (mode) {
            TrackMode.FOOT -> 3.0
            TrackMode.BIKE -> 8.0
            TrackMode.SCOOTER -> 8.0
        }
        if (speedMpsNow > cap) return
        frozen = false
        frozenSinceMs = 0L
        freezeReason = FreezeReason.NONE
    }

    /**
     * Transport-mode rules: vehicle activity or a smoothed speed ≥12 m/s freezes;
     * walk mode at ≥3 m/s for 15s without recent steps or a step sensor freezes.
     */
    private fun updateModeFromSpeed(timeMs: Long) {
        if (activity.isVehicle) {
            freeze(FreezeReason.ACTIVITY_VEHICLE, timeMs)
            return
        }
        if (smoothedSpeedMps >= 12.0) {
            freeze(FreezeReason.SPEED_VEHICLE, timeMs)
            return
        }
        if (mode != TrackMode.FOOT || frozen) return
        // Walk mode with no step sensor: ≥3 m/s continuous 15s without walk evidence ⇒ freeze.
        val recentSteps = stepsInWindow(30_000L, timeMs)
        val walkEvidence = recentSteps > 0
        if (smoothedSpeedMps >= 3.0 && !walkEvidence && !hasStepSensor) {
            // Zero marks "no violation in progress"; the 15s is measured from the first violating
            // fix.
            if (violationSinceMs == 0L) violationSinceMs = timeMs
            if (timeMs - violationSinceMs >= 15_000L) freeze(FreezeReason.WALK_MODE_VIOLATED, timeMs)
        } else {
            violationSinceMs = 0L
        }
    }

    private fun stepsInWindow(windowMs: Long, timeMs: Long): Int {
        trimStepLog(timeMs)
        // Events exactly windowMs old are still counted.
        return stepLog.sumOf { if (timeMs - it.timeMs <= windowMs) it.steps else 0 }
    }

    private fun trimStepLog(timeMs: Long) {
        val keep = 30_000L
        while (stepLog.isNotEmpty() && timeMs - stepLog.first().timeMs > maxOf(keep, 30_000L)) {
            stepLog.removeFirst()
        }
    }

    private fun resetCalibrationWindows(timeMs: Long) {
        calibrateFromMs = timeMs
        calStartLat = anchor?.lat ?: calStartLat
        calStartLng = anchor?.lng ?: calStartLng
        calibrateSteps = 0
        mismatchWindowFromMs = timeMs
        mismatchGpsMeters = 0.0
    }

    private fun reject(reason: FixRejectReason, impliedMps: Double): FixVerdict =
        FixVerdict(false, 0.0, reason, mode, frozen, impliedMps)

    private companion object {
        // A fix timestamp more than this far in the future is treated as corrupt.
        private const val FUTURE_SKEW_MS = 60_000L

        /** Reject non-positive or far-future fix times. */
        fun isFiniteTime(timeMs: Long, nowMs: Long): Boolean =
            timeMs > 0L && timeMs <= nowMs + FUTURE_SKEW_MS

        fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            // Spherical earth with a 6,371 km radius; one degree of latitude comes out near 111.2
            // km.
            return 2 * r * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
