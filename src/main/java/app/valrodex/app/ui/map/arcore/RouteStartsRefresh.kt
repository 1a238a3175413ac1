package app.valrodex.app.ui.map.arcore

/**
 * Route-start loading policy for the ARCORE side.
 *
 * Pure: maps loading results to states and refresh delays.
 */
object RouteStartsRefresh {
    /** Backoff until the first successful load, in attempt order. */
    val RETRY_DELAYS_MS: LongArray = longArrayOf(5_000, 20_000, 60_000, 300_000)

    /** Refresh interval once starts have loaded. */
    const val SETTLED_TICK_MS: Long = 15_000

    /**
     * A failure wins over any count, and a count of zero or below is EMPTY.
     */
    fun stateFor(starts: Int, failed: Boolean): RouteStartsState =
        when {
            failed -> RouteStartsState.FAILED
            starts > 0 -> RouteStartsState.READY
            else -> RouteStartsState.EMPTY
        }

    /**
     * LOADING and READY use the settled tick instead of backoff.
     */
    fun needsRetry(state: RouteStartsState): Boolean = state == RouteStartsState.EMPTY || state == RouteStartsState.FAILED

    /**
     * Out-of-range attempts clamp: -1 gives 5000 ms and 9 gives 300000 ms.
     */
    fun retryDelayMs(attempt: Int): Long = RETRY_DELAYS_MS[attempt.coerceIn(0, RETRY_DELAYS_MS.lastIndex)]

    /** Retry cadence while nothing loaded, steady settle cadence otherwise. */
    fun tickMs(state: RouteStartsState, attempt: Int): Long =
        if (needsRetry(state)) retryDelayMs(attempt) else SETTLED_TICK_MS

    /**
     * The attempt stops at the last index, 3, so retries settle at 300000 ms.
     */
    fun nextAttempt(attempt: Int): Int = (attempt + 1).coerceAtMost(RETRY_DELAYS_MS.lastIndex)
}
