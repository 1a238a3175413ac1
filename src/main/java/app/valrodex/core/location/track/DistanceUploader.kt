package app.valrodex.core.location.track

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Owns the running total the wallet shows, and uploads session progress to
 * the server through a [DistanceReportQueue].
 *
 * Three values, never exposed directly:
 *  - [serverTodayMeters] — last total the server reported
 *  - [acceptedMeters]    — session meters the server has acknowledged
 *  - [sessionMeters]     — session meters the pipeline has counted
 *
 * On-screen total = `serverTodayMeters + max(0, sessionMeters - acceptedMeters)`.
 *
 * A `RETRY` doesn't add the meters to `acceptedMeters`, so the gap keeps them
 * on screen while they wait in the queue. `ACCEPTED`, `DUPLICATE` and
 * `IMPLAUSIBLE` all add the report's full `meters`.
 */
class DistanceUploader(
    private val client: DistanceClient,
    /** Scope the background drains are launched in. */
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Provides today's date string that queued reports carry. */
    private val today: () -> String = { LocalDate.now().toString() },
) {
    private val queue = DistanceReportQueue()
    private val sendLock = Mutex()
    private val _todayMeters = MutableStateFlow<Double?>(null)
    val todayMeters: StateFlow<Double?> = _todayMeters.asStateFlow()

    private var serverTodayMeters = 0.0
    private var acceptedMeters = 0.0
    private var sessionMeters = 0.0

    /**
     * The engine pulses this with its session total: the wallet number
     * updates continuously, uploads start when the queue has something to
     * send.
     */
    fun onProgress(totalMeters: Double, mode: TrackMode) {
        // Replaced, not added: the engine sends its running session total.
        sessionMeters = totalMeters
        publish()
        // The queue decides whether a report is ready; if so, drain in the background.
        if (queue.offer(totalMeters, mode, today(), clock())) {
            drain()
        }
    }

    /**
     * Pulls the server's summary and rebases the display on its today total.
     * Returns the summary, or null on failure.
     */
    suspend fun refreshToday(): DistanceSummaryDto? {
        // On failure the display keeps its previous server total.
        val summary = client.summary(30) ?: return null
        serverTodayMeters = summary.todayMeters.toDouble()
        publish()
        return summary
    }

    /** Seal the open epoch and drain now. */
    suspend fun flushNow(mode: TrackMode) {
        // Seals with the last pulsed session total, then drains in the caller's coroutine rather
        // than in the scope.
        if (queue.flushAll(sessionMeters, mode, today())) {
            drainInline()
        }
    }

    private fun publish() {
        // Clamped at zero so acknowledged meters above the session count never shrink the total.
        // Example: server 1000, session 350, accepted 200 gives 1150.
        val gap = maxOf(0.0, sessionMeters - acceptedMeters)
        _todayMeters.value = serverTodayMeters + gap
    }

    private fun drain() {
        scope.launch { drainInline() }
    }

    /** Single-flight drain: reports upload one at a time, in queue order. */
    private suspend fun drainInline() {
        // Single-flight: a caller that finds a drain already running returns at once instead of
        // waiting. This return sits before the try, so unlock only runs for a lock actually held.
        if (!sendLock.tryLock()) return
        try {
            var next = queue.nextToSend() ?: return
            queue.markInFlight(next)
            var result = client.postReport(next)
            while (true) {
                when (result) {
                    DistanceReportResult.ACCEPTED,
                    DistanceReportResult.DUPLICATE -> {
                        acceptedMeters += next.meters.toDouble()
                        queue.acknowledge(next)
                        publish()
                        // Chain immediately: a big backlog drains without
                        // waiting for the next progress pulse.
                        next = queue.nextToSend() ?: return
                        queue.markInFlight(next)
                        result = client.postReport(next)
                    }
                    DistanceReportResult.IMPLAUSIBLE -> {
                        // Counted as acknowledged too, so its meters leave the gap and the queue
                        // moves on instead of resending them.
                        acceptedMeters += next.meters.toDouble()
                        queue.acknowledge(next)
                        publish()
                        next = queue.nextToSend() ?: return
                        queue.markInFlight(next)
                        result = client.postReport(next)
                    }
                    DistanceReportResult.RETRY -> {
                        // Left unacknowledged, so its meters stay in the gap; the loop ends here
                        // and a later drain resends it.
                        queue.retryLater(next)
                        return
                    }
                }
            }
        } finally {
            sendLock.unlock()
        }
    }
}
