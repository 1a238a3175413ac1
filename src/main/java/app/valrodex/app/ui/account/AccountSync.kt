package app.valrodex.app.ui.account

import androidx.compose.runtime.MutableState
import app.valrodex.core.data.ProgressRepository

/**
 * Flushes the pending actions; when that succeeds, also flushes the outbox, refreshes the stats
 * and clears [error]. A failed flush is stored in [error]. [syncBusy] is set while this runs.
 */
internal suspend fun runAccountSync(
    progressRepository: ProgressRepository,
    syncBusy: MutableState<Boolean>,
    error: MutableState<Throwable?>,
) {
    syncBusy.value = true
    val synced = progressRepository.flushPendingActions()
    if (synced.isSuccess) {
        // The outbox and stats are touched only after the pending actions flushed; a failed flush
        // replaces the stored error instead of clearing it.
        progressRepository.flushOutbox()
        progressRepository.refreshStats()
        error.value = null
    }
    synced.exceptionOrNull()?.let { error.value = it }
    syncBusy.value = false
}
