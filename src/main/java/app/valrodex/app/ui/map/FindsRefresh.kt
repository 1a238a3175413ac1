package app.valrodex.app.ui.map

import app.valrodex.app.ui.map.arcore.RouteStartsRefresh

/** Harmonogram pollingu finds. */
object FindsRefresh {
    /**
     * Opóźnienie ponowienia przy pustym wyniku — delegowane do
     * [RouteStartsRefresh], żeby oba pollingi miały jeden harmonogram.
     */
    fun retryDelayMs(attempt: Int): Long = RouteStartsRefresh.retryDelayMs(attempt)

    /**
     * Attempt stepping is delegated too, so finds and route-start polling advance through the same
     * retry sequence.
     */
    fun nextAttempt(attempt: Int): Int = RouteStartsRefresh.nextAttempt(attempt)

    // Retry delay while empty, otherwise a steady 15 s.
    fun tickMs(count: Int, attempt: Int): Long =
        if (needsRetry(count)) retryDelayMs(attempt) else 15_000L

    // Retry when no finds came back.
    fun needsRetry(count: Int): Boolean = count == 0
}
