package app.valrodex.core.crash

import app.valrodex.core.auth.TokenStore
import app.valrodex.core.network.ValrodexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Crash reporting over the filesystem ([CrashReportStore]) and the network ([ValrodexApi]).
 *
 * Send semantics:
 *  - in the order [CrashReportStore.pending] returns the reports;
 *  - one at a time, stopping at the first failure;
 *  - never delete a report — only mark it with [CrashReportStore.markSent] after a successful upload.
 *
 * Without an access token nothing is sent and everything stays pending.
 */
class CrashReportRepository(
    private val api: ValrodexApi,
    private val tokenStore: TokenStore,
    private val store: CrashReportStore,
) {
    /**
     * The store is read on the constructing thread, before any refresh.
     */
    private val _reports = MutableStateFlow(store.list())

    /** Pending and sent reports as last read from the store. */
    val reports: StateFlow<List<StoredCrashReport>> = _reports.asStateFlow()

    /** Re-reads the store and publishes a snapshot. */
    fun refresh(): List<StoredCrashReport> = store.list().also { _reports.value = it }

    /** Number of reports that have not been uploaded yet. */
    fun pendingCount(): Int = _reports.value.count { !it.sent }

    /**
     * Sends every pending report if there is a session.
     *
     * @return how many reports were uploaded by this call.
     */
    suspend fun uploadPending(): Int = withContext(Dispatchers.IO) {
        // The token is checked once. If it becomes invalid mid-batch, that upload fails and stops
        // the loop.
        if (tokenStore.peekAccessToken().isNullOrBlank()) return@withContext 0
        val pending = store.pending()
        if (pending.isEmpty()) return@withContext 0

        var sent = 0
        for (stored in pending) {
            val ok = runCatching { api.crashReport(stored.report.toUploadRequest()) }.isSuccess
            // Later reports stay pending and are retried in the same order on the next call.
            if (!ok) break // abort the batch on the first failed upload
            // A report is marked only after its upload succeeded.
            store.markSent(stored.fileName)
            sent += 1
        }
        // This runs even after an aborted batch, so the reports marked so far are published. The
        // early returns above skip it.
        refresh()
        sent
    }
}
