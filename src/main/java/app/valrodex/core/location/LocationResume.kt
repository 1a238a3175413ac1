package app.valrodex.core.location

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * If a location STREAM has delivered nothing within this window, assume it has
 * gone silent (stopped without surfacing an error) and ask the OS for a fresh
 * fix.
 *
 * 45 s is deliberately generous so we never restart a healthy stream. It only
 * exists to catch a stream that has truly gone quiet.
 */
const val RESUME_STALE_FIX_MS: Long = 45_000L

/**
 * Delay after the first resume recovery attempt; later delays double from
 * here (see [resumeRecoveryDelayMs]).
 */
const val RESUME_RECOVERY_FIRST_DELAY_MS: Long = 2_000L

/** Maximum number of resume recovery attempts. */
const val RESUME_RECOVERY_MAX_ATTEMPTS: Int = 4
/**
 * Cap on the backoff; starting from 2 s it is reached on attempt 4.
 */
const val RESUME_RECOVERY_MAX_DELAY_MS: Long = 16_000L

/**
 * Maximum age of a resume-provided fix before it is treated as stale (see
 * [resumeFixIsStale]). Deliberately much tighter than [RESUME_STALE_FIX_MS],
 * which only decides whether to re-register a whole provider stream.
 */
const val RESUME_FIX_MAX_AGE_MS: Long = 5_000L

/**
 * Whether a location STREAM that last delivered a fix at [lastFixAtMs] should be
 * assumed dead and re-requested at [nowMs].
 *
 * Pure policy, kept free of any Android types so the decision is a plain
 * function of two timestamps (unit-testable, no Android runtime):
 *
 *  - never received a fix → it has never been alive → restart it;
 *  - silent for longer than [staleAfterMs] → it has gone quiet → restart it;
 *  - received one recently → healthy → leave it alone (cheap, no needless
 *    teardown of a live stream on every resume).
 */
fun locationStreamNeedsRestart(nowMs: Long, lastFixAtMs: Long, staleAfterMs: Long = RESUME_STALE_FIX_MS): Boolean {
    // 0 is the initial value, meaning no fix has ever arrived.
    if (lastFixAtMs <= 0L) return true
    // Strictly greater: a last fix at 10 000 with now at 55 000 is exactly 45 s and still healthy;
    // at 55 001 the stream restarts.
    return nowMs - lastFixAtMs > staleAfterMs
}

/** Exact complementary health predicate used when deciding whether retry continues. */
fun locationFixIsFresh(nowMs: Long, lastFixAtMs: Long, staleAfterMs: Long = RESUME_STALE_FIX_MS): Boolean =
    !locationStreamNeedsRestart(nowMs, lastFixAtMs, staleAfterMs)

/**
 * Whether a resume-provided fix is older than [RESUME_FIX_MAX_AGE_MS]. A null
 * [ageMs] (age unknown) is not reported as stale.
 */
fun resumeFixIsStale(ageMs: Long?): Boolean = ageMs != null && ageMs > RESUME_FIX_MAX_AGE_MS

/**
 * Deterministic exponential backoff: 2 s doubling to a 16 s cap.
 */
fun resumeRecoveryDelayMs(attempt: Int): Long {
    var delayMs = RESUME_RECOVERY_FIRST_DELAY_MS
    // Attempts below 1 count as 1. Attempts 1 to 4 give 2, 4, 8 and 16 s, and later attempts stay
    // at 16 s.
    repeat((attempt.coerceAtLeast(1) - 1)) {
        delayMs = (delayMs * 2L).coerceAtMost(RESUME_RECOVERY_MAX_DELAY_MS)
    }
    return delayMs
}

/** True while fewer than [RESUME_RECOVERY_MAX_ATTEMPTS] attempts have been made. */
fun resumeRecoveryCanRetry(attempts: Int): Boolean =
    attempts < RESUME_RECOVERY_MAX_ATTEMPTS
