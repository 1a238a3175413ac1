package app.valrodex.core.integrity

/**
 * Every number the monitor/policy pair uses, named once.
 */
object IntegrityPolicy {
    // ─── Teleport (judgement: speed between consecutive trusted fixes) ──────
    /** Implied-speed thresholds for BLOCK and WARN. */
    const val TELEPORT_BLOCK_MPS = 40.0
    /**
     * Speeds above 25 m/s warn and above 40 m/s block; 40 m/s is 144 km/h.
     */
    const val TELEPORT_WARN_MPS = 25.0

    /** Sanity band on the inter-fix interval; pairs outside it are not judged. */
    const val TELEPORT_MIN_DT_SECONDS = 1.0
    /**
     * Zero, negative and long-gap intervals never produce a speed verdict.
     */
    const val TELEPORT_MAX_DT_SECONDS = 60.0

    /** A fix counts only at/under this accuracy. Unknown accuracy is trusted. */
    const val MAX_TRUSTED_ACCURACY_M = 100.0

    // ─── Step-vs-distance mismatch ──────────────────────────────────────────
    const val STEP_MISMATCH_DISTANCE_M = 300.0

    /** Average-speed band and minimum duration of a step-less window. */
    const val STEP_MISMATCH_MIN_AVG_MPS = 0.5
    const val STEP_MISMATCH_MAX_AVG_MPS = 3.0
    /**
     * 300 m in exactly 100 s is 3 m/s, right at the upper edge of the band.
     */
    const val STEP_MISMATCH_MIN_SECONDS = 100.0

    // ─── Clock skew (BLOCK backward-only) ───────────────────────────────────
    const val CLOCK_SKEW_BLOCK_MS = 5_000L

    /** Forward skew at or beyond this only warns. */
    const val CLOCK_SKEW_WARN_MS = 300_000L

    /** Drift within this band of the baseline slides the baseline forward;
     *  larger drift below BLOCK/WARN keeps comparing against the old baseline,
     *  so slow creep cannot be absorbed past this band. */
    const val CLOCK_SKEW_JITTER_MS = 2_000L

    // ─── Ladder ─────────────────────────────────────────────────────────────
    const val BAN_AFTER_STRIKES = 3
    const val LOCK_5_MIN_MS = 5L * 60_000L
    const val LOCK_10_MIN_MS = 10L * 60_000L

    /** Same-reason window: a reason re-emits a BLOCK at most once per window
     *  (see monitor). */
    const val SAME_REASON_WINDOW_MS = 60_000L

    /** A BLOCK counts a strike only when the same reason's last BLOCK is
     *  older than [SAME_REASON_WINDOW_MS]. */
    fun shouldCountStrike(
        severity: IntegritySeverity,
        nowMs: Long,
        lastSameReasonBlockMs: Long?,
    ): Boolean {
        if (severity != IntegritySeverity.BLOCK) return false
        // Strictly greater, matching the monitor's debounce, which drops a BLOCK at exactly 60 000
        // ms.
        return lastSameReasonBlockMs == null ||
            nowMs - lastSameReasonBlockMs > SAME_REASON_WINDOW_MS
    }

    fun applyBlock(
        strikes: Int,
        banned: Boolean,
        nowMs: Long,
    ): StrikeOutcome {
        // Once banned, strikes stop growing and no lock expiry is set.
        if (banned) return StrikeOutcome(strikes, null, true)
        val next = strikes + 1
        // Strike 1 locks 5 min, strike 2 locks 10 min, and strike 3 bans.
        return if (next >= BAN_AFTER_STRIKES) {
            StrikeOutcome(next, null, true)
        } else {
            val lock = if (next == 1) LOCK_5_MIN_MS else LOCK_10_MIN_MS
            StrikeOutcome(next, nowMs + lock, false)
        }
    }

    /** The ladder level at [nowMs]. */
    fun level(
        strikes: Int,
        lockedUntilMs: Long?,
        banned: Boolean,
        nowMs: Long,
    ): IntegrityLevel = when {
        banned -> IntegrityLevel.BANNED
        // The lock length is not stored; it is inferred from strikes. An expired lock reads NONE
        // even with strikes recorded.
        lockedUntilMs != null && lockedUntilMs > nowMs ->
            if (strikes >= 2) IntegrityLevel.LOCK_10 else IntegrityLevel.LOCK_5
        else -> IntegrityLevel.NONE
    }
}
