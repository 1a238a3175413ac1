package app.valrodex.app.ui.account

import app.valrodex.core.data.ProgressRepository

/**
 * Flushes the pending actions; when that succeeds, also flushes the outbox, refreshes the stats
 * and clears the error. A failed flush is reported through [setError]. [setSyncing] is true while
 * this runs.
 */
internal suspend fun syncStats(
    progressRepository: ProgressRepository,
    setSyncing: (Boolean) -> Unit,
    setError: (Throwable?) -> Unit,
) {
    setSyncing(true)
    val synced = progressRepository.flushPendingActions()
    if (synced.isSuccess) {
        // The outbox and stats are touched only after the pending actions flushed; a failed flush
        // replaces the stored error instead of clearing it.
        progressRepository.flushOutbox()
        progressRepository.refreshStats()
        setError(null)
    }
    synced.exceptionOrNull()?.let { setError(it) }
    setSyncing(false)
}
