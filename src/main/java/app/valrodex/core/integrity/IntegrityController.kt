/*
 * Tracks the app's integrity status. Location fixes go through the monitor, and each event it
 * finds is saved as a pending report in shared preferences. Those reports are then sent to the
 * server in order on a background scope. Server replies are cached in preferences and merged with
 * any pending BLOCK reports into the published status flow, which isLocked and remainingSeconds
 * read. onStart begins signal reading, runs a throttled refresh and flushes the queue; onStop only
 * stops the signals. Pending-list rewrites share one lock, while the server state and refresh time
 * are volatile fields.
 */
package app.valrodex.core.integrity

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import app.valrodex.core.network.IntegrityApi
import app.valrodex.core.network.IntegrityReportRequest
import app.valrodex.core.network.IntegrityStateDto
import app.valrodex.core.network.networkJson
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * clock drives every time check here, so a test can pin it. The default scope runs on the IO
 * dispatcher with a SupervisorJob, so one failed launch does not cancel the others.
 */
class IntegrityController(
    context: Context,
    private val api: IntegrityApi,
    private val clock: () -> Long = { System.currentTimeMillis() },
    monitor: IntegrityMonitor? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val appContext = context.applicationContext
    private val monitor = monitor ?: IntegrityMonitor(clock)
    private val signals = DeviceSignalsReader(appContext)
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _status = MutableStateFlow(IntegrityStatus())
    val status: StateFlow<IntegrityStatus> = _status.asStateFlow()

    // Written from coroutines on the scope and read on caller threads, so it is volatile.
    @Volatile
    private var serverState: IntegrityStateDto = IntegrityStateDto()

    // It starts at 0, so the first refresh passes the interval check under any real clock.
    @Volatile
    private var lastRefreshAtMs: Long = 0

    // Guards the read, change and write of the pending list in enqueue and dropPending; plain
    // loadPending calls do not take it.
    private val pendingLock = Any()

    init {
        // The cached server state is loaded before the first publish, so status shows the last
        // known lock or ban before any network call.
        serverState = loadServerState()
        publish()
    }

    /** Starts reading device signals, refreshes the server state and flushes pending reports. */
    fun onStart() {
        signals.start()
        refreshFromServer()
        flushPending()
    }

    fun onStop() {
        signals.stop()
    }

    fun needsActivityPermission(): Boolean = signals.needsActivityPermission

    /** Feed the monitor. Returns events detected on this fix AND enqueues server report. */
    fun onFix(location: Location): List<IntegrityEvent> {
        // While locked, fixes are neither fed to the monitor nor reported.
        if (isLocked()) return emptyList()
        val events = monitor.onFix(IntegritySignals.fromLocation(location), signals.read())
        events.forEach { report(it) }
        return events
    }

    fun isLocked(): Boolean = _status.value.lockedAt(clock())

    fun remainingSeconds(): Long = _status.value.remainingSeconds(clock())

    /** Record an event: persist pending, flush to server when possible. */
    fun report(event: IntegrityEvent) {
        // Each report gets a fresh UUID as clientSessionId, so dropPending removes exactly this
        // entry once it is delivered.
        enqueue(
            PendingIntegrityReport(
                reason = event.reason.wire,
                severity = event.severity.wire,
                evidence = event.evidence,
                clientSessionId = UUID.randomUUID().toString(),
                createdAtMs = clock(),
            ),
        )
        // The flush is launched asynchronously, so report returns before delivery is tried.
        flushPending()
    }

    /** Try to deliver pending reports. */
    fun flushPending() {
        // The list is read before the launch, so reports enqueued later wait for the next flush.
        val pending = loadPending()
        if (pending.isEmpty()) return
        scope.launch {
            for (report in pending) {
                // A thrown or null response ends the loop, and the undelivered reports stay stored
                // in their order.
                val response = runCatching { api.report(report.toRequest()) }.getOrNull()
                    ?: break // stop on first failure
                dropPending(report.clientSessionId)
                // Each reply replaces the server state, so after the loop the state comes from the
                // last delivered report.
                applyServerState(response)
            }
            publish()
        }
    }

    fun refreshFromServer(minIntervalMs: Long = REFRESH_MIN_INTERVAL_MS) {
        val now = clock()
        // Example: last refresh at 10000, now 13000 and interval 5000 gives 3000 < 5000, so it
        // returns. The time is stamped before the request, so a failed request also counts toward
        // the throttle.
        if (now - lastRefreshAtMs < minIntervalMs) return
        lastRefreshAtMs = now
        scope.launch {
            // On failure the cached state stays as it was.
            val state = runCatching { api.state() }.getOrNull() ?: return@launch
            applyServerState(state)
        }
    }

    /** Apply a local approximation of the state after a request was denied for integrity reasons. */
    fun noteDenied(httpStatus: Int, errorCode: String?, lockedUntilIso: String? = null) {
        // Other status and code pairs change nothing.
        if (httpStatus == 403 && errorCode == "integrity_banned") {
            // Approximate the banned state locally.
            applyServerState(serverState.copy(level = "banned", banned = true))
        } else if (httpStatus == 423 && errorCode == "integrity_locked") {
            // With two or more strikes it is LOCK_10, otherwise LOCK_5. If lockedUntilIso is null,
            // toStatus finds no lock time, and the published lock then comes only from pending
            // BLOCK reports.
            applyServerState(
                serverState.copy(
                    level = (if (serverState.strikes >= 2) IntegrityLevel.LOCK_10 else IntegrityLevel.LOCK_5).wire,
                    lockedUntil = lockedUntilIso,
                    banned = false
                ),
            )
        }
    }

    fun resetSession() {
        // Only the monitor is reset; the persisted state and pending reports are kept.
        monitor.reset()
    }

    /** Clear persisted server state. */
    fun clearLocalState() {
        // Only the state key is removed, so pending reports remain, are still counted and still
        // flush.
        prefs.edit()
            .remove(KEY_STATE)
            .apply()
        serverState = IntegrityStateDto()
        publish()
    }

    // region internals

    private fun publish() {
        val server = toStatus(serverState)
        val pending = loadPending()
        // Optimistic: if a local BLOCK is pending, show locked until server agrees.
        val pendingBlocks = pending.filter { it.severity == IntegritySeverity.BLOCK.wire }
        // Example: BLOCK reports created at 1000 and 4000 give 1000 + 300000 = 301000.
        val optimisticLockUntil = pendingBlocks.minOfOrNull { it.createdAtMs + 5 * 60_000L }
        // The later of the two lock times wins: a server lock at 200000 and an optimistic lock at
        // 301000 give 301000.
        val effectiveLockUntil = listOfNotNull(server.lockedUntilMs, optimisticLockUntil).maxOrNull()
        val level = if (server.banned) {
            IntegrityLevel.BANNED
        } else {
            val policyLevel = IntegrityPolicy.level(
                strikes = server.strikes,
                lockedUntilMs = effectiveLockUntil,
                banned = false,
                nowMs = clock(),
            )
            policyLevel
        }
        // A ban hides the lock time, and pendingReports shows how many reports are still
        // undelivered.
        _status.value = IntegrityStatus(
            level = level,
            strikes = server.strikes,
            lockedUntilMs = if (server.banned) null else effectiveLockUntil,
            banned = server.banned,
            pendingReports = pending.size,
        )
    }

    private fun applyServerState(dto: IntegrityStateDto) {
        serverState = dto
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_STATE, networkJson.encodeToString(IntegrityStateDto.serializer(), dto)).apply()
        publish()
    }

    private fun loadServerState(): IntegrityStateDto {
        // A missing or undecodable value falls back to the default state.
        val raw = prefs.getString(KEY_STATE, null) ?: return IntegrityStateDto()
        return runCatching { networkJson.decodeFromString(IntegrityStateDto.serializer(), raw) }
            .getOrDefault(IntegrityStateDto())
    }

    private fun loadPending(): List<PendingIntegrityReport> {
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        return runCatching {
            networkJson.decodeFromString(ListSerializer(PendingIntegrityReport.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private fun enqueue(report: PendingIntegrityReport) {
        synchronized(pendingLock) {
            // takeLast keeps at most MAX_PENDING entries: 20 stored plus one new drops the oldest.
            val next = (loadPending() + report).takeLast(MAX_PENDING)
            prefs.edit()
                .putString(KEY_PENDING, networkJson.encodeToString(ListSerializer(PendingIntegrityReport.serializer()), next))
                .apply()
        }
        // The publish happens outside the lock.
        publish()
    }

    private fun dropPending(clientSessionId: String) {
        synchronized(pendingLock) {
            // It does nothing if the id is absent, and it does not publish; the flush publishes
            // after its loop.
            val next = loadPending().filterNot { it.clientSessionId == clientSessionId }
            prefs.edit()
                .putString(KEY_PENDING, networkJson.encodeToString(ListSerializer(PendingIntegrityReport.serializer()), next))
                .apply()
        }
    }

    private fun parseIsoMillis(value: String): Long? {
        // An unparseable time gives null, which toStatus treats as no lock.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    private fun toStatus(dto: IntegrityStateDto): IntegrityStatus {
        // Either the flag or the level string counts as a ban.
        val banned = dto.banned || dto.level == "banned"
        val lockUntilMs = dto.lockedUntil?.let { parseIsoMillis(it) }
        val level = when {
            banned -> IntegrityLevel.BANNED
            // A lock time in the past gives NONE. Example: a future lock with 1 strike gives
            // LOCK_5.
            lockUntilMs != null && lockUntilMs > clock() ->
                if (dto.strikes >= 2) IntegrityLevel.LOCK_10 else IntegrityLevel.LOCK_5
            else -> IntegrityLevel.NONE
        }
        return IntegrityStatus(
            level = level,
            strikes = dto.strikes,
            lockedUntilMs = if (banned) null else lockUntilMs,
            banned = banned,
        )
    }

    // createdAtMs is not sent; it is only used locally for the optimistic lock.
    private fun PendingIntegrityReport.toRequest() = IntegrityReportRequest(
        reason = reason,
        severity = severity,
        evidence = evidence,
        clientSessionId = clientSessionId,
    )

    private companion object {
        const val PREFS = "valrodex_integrity"
        const val KEY_STATE = "state"
        const val KEY_PENDING = "pending_reports"
        const val MAX_PENDING = 20
        const val REFRESH_MIN_INTERVAL_MS = 5_000L
    }

    // endregion
}
