/*
 * Turns a running total of meters into queued reports of at most 5,000 meters each, and each
 * report gets a new id from idFactory. offer queues the part not yet reported once 250 m have
 * built up since the last threshold send, or once a minute has passed with at least 1 m new;
 * flushAll queues whatever remains. A sender takes nextToSend and calls markInFlight, then
 * acknowledge or retryLater, and retryLater drops a report after five attempts. reset clears the
 * queue and all counters.
 */
package app.valrodex.core.location.track

import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.math.min

class DistanceReportQueue(
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    data class Report(
        val clientSessionId: String,
        val day: String,
        val meters: Int,
        val mode: TrackMode,
        var attempts: Int = 0,
    )

    private val queue = ArrayDeque<Report>()
    private var inFlight: String? = null
    private var sentMeters: Double = 0.0
    private var lastSentAtMs: Long = 0L

    // Set on the first offer, so the one-minute interval is measured from that call rather than
    // from time zero.
    private var started: Boolean = false
    // Total meters already covered by enqueued reports.
    private var lastQueuedMeters: Double = 0.0

    val pending: List<Report> get() = queue.toList()
    val pendingCount: Int get() = queue.size

    fun offer(totalMeters: Double, mode: TrackMode, day: String, nowMs: Long): Boolean {
        if (!started) {
            started = true
            lastSentAtMs = nowMs
        }
        val totalDelta = totalMeters - sentMeters
        val sinceQueued = totalMeters - lastQueuedMeters
        val threshold = totalDelta >= 250.0
        val interval = nowMs - lastSentAtMs >= 60_000L && sinceQueued >= 1.0
        if (!threshold && !interval) return false
        // flushAll can advance lastQueuedMeters without moving sentMeters, so the 250 m threshold
        // may hold even when nothing new remains to queue.
        if (sinceQueued < 1.0) return false
        enqueueSplit(sinceQueued, mode, day)
        lastQueuedMeters = totalMeters
        if (interval) lastSentAtMs = nowMs
        if (threshold) sentMeters = totalMeters
        return true
    }

    fun enqueue(meters: Double, mode: TrackMode, day: String) {
        if (meters < 1.0 || !meters.isFinite()) return
        // Keep at most 32 pending reports, dropping the oldest.
        if (queue.size >= 32) queue.removeFirst()
        queue.addLast(Report(idFactory(), day, min(meters, 5_000.0).toInt(), mode))
    }

    private fun enqueueSplit(meters: Double, mode: TrackMode, day: String) {
        if (!meters.isFinite()) return
        var left = meters
        // For 12,300 m this queues reports of 5,000, 5,000 and 2,300 m; a final piece under 1 m is
        // dropped.
        while (left >= 1.0) {
            val part = min(left, 5_000.0)
            enqueue(part, mode, day)
            left -= part
        }
    }

    /** Enqueues the movement not yet covered by a report. */
    fun flushAll(totalMeters: Double, mode: TrackMode, day: String): Boolean {
        val remainder = totalMeters - lastQueuedMeters
        if (remainder < 1.0 || !remainder.isFinite()) return false
        enqueueSplit(remainder, mode, day)
        lastQueuedMeters = totalMeters
        return true
    }

    fun nextToSend(): Report? = queue.firstOrNull()
    fun markInFlight(report: Report) { report.attempts++ }
    // Matches by id rather than by position, so any queued report can be removed.
    fun acknowledge(report: Report) { queue.removeAll { it.clientSessionId == report.clientSessionId } }
    fun retryLater(report: Report): Boolean {
        if (report.attempts >= 5) {
            acknowledge(report)
            return false
        }
        return true
    }

    fun reset() {
        queue.clear()
        sentMeters = 0.0
        lastSentAtMs = 0L
        lastQueuedMeters = 0.0
        started = false
    }
}
