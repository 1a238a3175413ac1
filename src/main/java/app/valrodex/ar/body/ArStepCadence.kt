package app.valrodex.ar.body

import app.valrodex.core.character.FirstPersonLegs

/**
 * Turns the phone's **step pedometer** totals and **accelerometer** magnitude into the
 * numbers the first-person legs read each frame: a smoothed cadence and a [stepLengthM]
 * derived by sharing the tracked speed over that cadence.
 *
 * Footfalls come from a rising edge of the accelerometer bounce ([onAcceleration]) or
 * from increments of the cumulative step count ([onStep]). The cadence is forgotten once
 * no footfall has been seen for [forgetMs]. When there is no fresh cadence, the phase
 * rate falls back to the tracked speed divided by the nominal step length.
 */
class ArStepCadence(
    private val minStepsPerSecond: Float = 0.8f,
    private val maxStepsPerSecond: Float = 3.5f,
    private val bounceThreshold: Float = 1.2f,
    private val minGapMs: Long = 220L,
    private val forgetMs: Long = 1600L,
    private val smoothing: Float = 0.35f,
    private val nominalStepLengthM: Float = FirstPersonLegs.STEP_LENGTH_M,
) {
    // --- accelerometer bounce -> cadence + speed baseline -----------------------------

    /** Threshold-detected step cadence, smoothed (steps/sec). */
    private var cadence = 0f
    /** Timestamp of the most recent counted footfall event (accel or step). */
    private var lastFootfallMs = 0L
    private var hasFootfall = false

    /** Latest tracked speed, used for the step length and the speed fallback. */
    private var speedMps = 0f

    /** True while the accel signal has crossed the bounce threshold but not yet fallen
     * back below the lower band — i.e. we are mid-bounce and must not re-arm. */
    private var above = false

    /** Latest event timestamp seen, used to forget the cadence after an idle window. */
    private var latestStampMs = 0L

    // --- pedometer step totals ---------------------------------------------------------

    private var hasStepTotal = false
    private var lastStepTotal = 0L
    private var lastStepStampMs = 0L

    /** Footfalls counted since the last [takeFootfalls]. */
    private var pendingFootfalls = 0


    /** Smoothed step cadence, steps/sec; 0.0 once the cadence is stale. */
    val stepsPerSecond: Float get() = if (cadenceFresh()) cadence else 0f

    /**
     * True when the fresh cadence reaches [minStepsPerSecond]; independent of speed.
     */
    val walking: Boolean get() = stepsPerSecond >= minStepsPerSecond


    /**
     * Cycle rate for the limb phase: the measured cadence while [walking], otherwise
     * a rate derived from the tracked speed.
     */
    val phaseRateStepsPerSecond: Float get() = if (walking) {
        stepsPerSecond
    } else {
        speedFallbackStepsPerSecond()
    }

    /**
     * Live stride length, metres/step — `speedMps / stepsPerSecond`, bounded to the
     * believable stride range. Falls back to the nominal step length when the cadence is
     * below [minStepsPerSecond] or the speed is not a positive finite value.
     */
    val stepLengthM: Float
        get() {
            val cadence = stepsPerSecond
            if (cadence < minStepsPerSecond || !speedMps.isFinite() || speedMps <= 0f) {
                return nominalStepLengthM
            }
            // For example, 1.2 m/s at 2 steps/s gives 0.6 m before the bounds.
            val length = speedMps / cadence
            return if (!length.isFinite()) {
                nominalStepLengthM
            } else {
                length.coerceIn(
                FirstPersonLegs.MIN_STEP_LENGTH_M,
                FirstPersonLegs.MAX_STEP_LENGTH_M,
            )
            }
        }

    // ---------------------------------------------------------------------------------
    // signal ingestion
    // ---------------------------------------------------------------------------------

    /**
     * Accelerometer magnitude (m/s²), which rises above gravity at each footfall.
     * A rising edge across [bounceThreshold] counts one step and waits for the signal to
     * fall back below a lower hysteresis band before it will count the next — that gap
     * (an upper/lower band, not one threshold) is what keeps a single noisy bounce from
     * double-counting.
     */
    fun onAcceleration(magnitude: Float, nowMs: Long) {
        if (!magnitude.isFinite() || magnitude < 0f) return
        // Every valid accel sample advances latestStampMs, even one with no footfall.
        latestStampMs = nowMs
        val excess = magnitude - GRAVITY_MPS2
        // Hysteresis: a step is armed once magnitude reaches 11.01 m/s² and re-arms only after it
        // falls below 10.29 m/s² (excess under 0.48).
        if (excess >= bounceThreshold) {
            if (!above) {
                above = true
                footfall(nowMs)
            }
        } else if (excess < bounceThreshold * BELOW_FRACTION) {
            above = false
        }
    }

    /**
     * A cumulative step total from the pedometer. The delta between consecutive totals
     * counts one footfall per new step, and a larger jump (a sensor batch) is spread
     * across the span since the last footfall.
     */
    fun onStep(totalSteps: Long, nowMs: Long) {
        if (totalSteps < 0L) return // negative totals are invalid
        latestStampMs = nowMs
        if (!hasStepTotal) {
            hasStepTotal = true
            lastStepTotal = totalSteps
            lastStepStampMs = nowMs
            return
        }
        val delta = totalSteps - lastStepTotal
        // The total is stored before the check, so after a counter reset later deltas are measured
        // from the lower total.
        lastStepTotal = totalSteps
        if (delta <= 0L) {
            // duplicate/empty batch, or a counter reset
            return
        }
        // A batch counts at most 8 footfalls.
        val crossed = delta.toInt().coerceAtMost(MAX_BATCH_FOOTFALLS)
        if (delta == 1L) {
            lastStepStampMs = nowMs
            footfall(nowMs)
            return
        }
        if (!hasFootfall) {
            hasFootfall = true
            // With no footfall yet, the batch starts at the previous step report if that is
            // earlier than now. Otherwise the span is zero.
            lastFootfallMs = if (lastStepStampMs > 0L && lastStepStampMs < nowMs) {
                lastStepStampMs
            } else {
                nowMs
            }
        }
        val batchSpanMs = (nowMs - lastFootfallMs).coerceAtLeast(0L)
        val startMs = lastFootfallMs
        lastStepStampMs = nowMs
        for (index in 1..crossed) {
            // Spreads the batch evenly with Long integer division. With last footfall 1000, now
            // 2200 and delta 2, footfalls land at 1600 and 2200, each 1.67 steps/s.
            footfall(startMs + batchSpanMs * index / crossed)
        }
    }

    fun onSpeed(speedMps: Float) {
        if (!speedMps.isFinite()) return
        // A negative speed is stored as 0. A non-finite speed keeps the previous value.
        this.speedMps = speedMps.coerceAtLeast(0f)
    }

    /**
     * Drains the footfalls banked since the last call, so each footfall is spent
     * exactly once.
     */
    fun takeFootfalls(): Int {
        val taken = pendingFootfalls
        pendingFootfalls = 0
        return taken
    }


    /**
     * Advances limb phase by [phaseRateStepsPerSecond]. When that rate is zero, falls
     * back to advancing by the tracked speed.
     */
    fun advancePhase(phase: Float, dtSeconds: Float): Float {
        val stepsPerSecond = phaseRateStepsPerSecond
        return when {
            stepsPerSecond > 0f ->
                FirstPersonLegs.advancePhaseBySteps(phase, stepsPerSecond, dtSeconds)
            else -> FirstPersonLegs.advancePhase(phase, speedMps, dtSeconds)
        }
    }

    /** Clears all cadence/step state. */
    fun reset() {
        cadence = 0f
        lastFootfallMs = 0L
        hasFootfall = false
        speedMps = 0f
        above = false
        latestStampMs = 0L
        hasStepTotal = false
        lastStepTotal = 0L
        lastStepStampMs = 0L
        pendingFootfalls = 0
    }

    // ---------------------------------------------------------------------------------

    /**
     * Registers one footfall at [nowMs]: derive the instantaneous rate from the gap since
     * the last one, gate it against bounds (a too-soon double-count or an
     * out-of-range rate is dropped), fold it into the smoothed [cadence], and count it.
     */
    private fun footfall(nowMs: Long) {
        // An out-of-order stamp only moves the reference back and counts nothing.
        if (hasFootfall && nowMs < lastFootfallMs) {
            lastFootfallMs = nowMs
            return
        }
        // The first footfall is counted but sets no cadence, since there is no gap yet.
        if (!hasFootfall) {
            hasFootfall = true
            lastFootfallMs = nowMs
            pendingFootfalls += 1
            return
        }
        val gapMs = nowMs - lastFootfallMs
        // Too close to the last to be a real stride -> a second report of the same footfall.
        if (gapMs < minGapMs) return

        // For example, a 500 ms gap gives 2 steps/s.
        val instantaneous = 1000f / gapMs.toFloat()
        if (!instantaneous.isFinite() || instantaneous <= 0f || instantaneous < minStepsPerSecond || instantaneous > maxStepsPerSecond) {
            // Implausible rate -> drop it, keep the previous cadence.
            lastFootfallMs = nowMs
            return
        }
        // Blend is clamped to [0.05, 1]. At 1 the latest rate replaces the cadence outright.
        val blend = smoothing.coerceIn(MIN_SMOOTHING, 1f)
        cadence = if (cadence <= 0f) {
            instantaneous
        } else {
            // Exponential moving average. At cadence 2, an instantaneous 1.5 and blend 0.35 this
            // gives 1.825.
            cadence + blend * (instantaneous - cadence)
        }
        lastFootfallMs = nowMs
        pendingFootfalls += 1
    }

    /**
     * Staleness is judged against latestStampMs, so it advances only when onAcceleration or onStep
     * is called.
     */
    private fun cadenceFresh(): Boolean =
        cadence > 0f && hasFootfall &&
            (latestStampMs - lastFootfallMs) <= forgetMs

    /**
     * Without a fresh cadence, derive a step rate from the tracked ground speed over the
     * nominal step length, capped at [maxStepsPerSecond]; zero at low speed.
     */
    private fun speedFallbackStepsPerSecond(): Float {
        // At 0.3 m/s or below the fallback rate is zero.
        if (!speedMps.isFinite() || speedMps <= 0.3f) return 0f
        return (speedMps / nominalStepLengthM).coerceIn(0f, maxStepsPerSecond)
    }

    companion object {
        /** Mean gravity magnitude, the resting accel baseline a bounce rises from. */
        const val GRAVITY_MPS2 = 9.81f
        /** Fraction of the bounce threshold the signal must fall below to re-arm. */
        private const val BELOW_FRACTION = 0.4f
        /** Smoothing blend floor so a non-positive config can never freeze the cadence. */
        private const val MIN_SMOOTHING = 0.05f
        private const val MAX_BATCH_FOOTFALLS = 8
    }
}
