package app.valrodex.app.ui.coop

import java.time.Instant

/**
 * Pure rules deciding *which* coop-tracked peers become map pucks.
 */
object CoopTrackRules {

    /** Positions older than this (5 minutes) are treated as stale. */
    const val POSITION_TTL_SECONDS = 300

    /** Interval between own position reports. */
    const val SEND_INTERVAL_MS = 5_000L

    /** Max pucks rendered at once. */
    const val MAX_PUCKS = 8

    /** Session statuses whose roster is worth tracking at all. */
    const val STATUS_OPEN = "open"
    const val STATUS_STARTED = "started"

    /** Coop markers only exist while the coop is open or started. */
    fun isTrackedLobby(status: String): Boolean =
        status == STATUS_OPEN || status == STATUS_STARTED

    /** Both halves of the gate: only members track, and only in a live coop. */
    fun isTracking(status: String, isMember: Boolean): Boolean =
        isMember && isTrackedLobby(status)

    /** Whether a fix is worth showing: finite, within range, and not exactly 0/0
     *  ("null island"). */
    fun isValidPosition(lat: Double, lng: Double): Boolean {
        // NaN fails every comparison and would slip through the range checks below, so non-finite
        // values are rejected first.
        if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return false
        if (lat < -90.0 || lat > 90.0) return false
        if (lng < -180.0 || lng > 180.0) return false
        return !(lat == 0.0 && lng == 0.0)
    }

    /** A position older than [ttlSeconds] (or with a negative age) is stale and
     *  shouldn't be drawn. */
    fun isFresh(ageSeconds: Long?, ttlSeconds: Int = POSITION_TTL_SECONDS): Boolean {
        if (ageSeconds == null) return true // age unknown counts as fresh
        // Bounds are inclusive: with the 300 s TTL an age of 300 is fresh and 301 is stale.
        return ageSeconds in 0..ttlSeconds.toLong()
    }

    /**
     * Parses an ISO-8601 timestamp and returns how old it is in seconds, clamped at
     * zero against clock skew. Null when there is no timestamp to age.
     */
    fun ageSeconds(updatedAtIso: String?, nowEpochMs: Long): Long? {
        // A null result makes isFresh treat the position as fresh, so members with a missing or
        // unparseable timestamp stay on the map.
        if (updatedAtIso == null) return null
        val text = updatedAtIso.trim()
        if (text.isEmpty()) return null
        return try {
            // Integer division truncates, so 1,999 ms old gives 1 s. A timestamp in the future
            // clamps to 0 and so stays fresh.
            val updatedAtMs = Instant.parse(text).toEpochMilli()
            ((nowEpochMs - updatedAtMs) / 1000L).coerceAtLeast(0L)
        } catch (_: Throwable) {
            // An unparseable value matches "no timestamp": age unknown, not rejected.
            null
        }
    }

    /** A missing, non-finite, or out-of-range heading degrades to null instead of a
     *  NaN rotation. */
    fun headingOrNull(heading: Double?): Float? {
        val value = heading ?: return null
        if (value.isInfinite() || value.isNaN()) return null
        // The accepted range is [0, 360); 360.0 itself and negative headings become null rather
        // than being wrapped.
        if (value < 0.0 || value >= 360.0) return null
        return value.toFloat()
    }

    /**
     * The markers to draw: every other member with a usable fix ([isValidPosition])
     * and a fresh timestamp ([isFresh]), keeping the first position per member,
     * capped at [max] — "me" is dropped by the caller-passed [myUserId].
     */
    fun peers(
        positions: List<CoopPeerPosition>,
        myUserId: String,
        max: Int = MAX_PUCKS,
        ttlSeconds: Int = POSITION_TTL_SECONDS,
    ): List<CoopPeerPosition> = positions
        .asSequence()
        .filter { it.userId != myUserId }
        .filter { isValidPosition(it.lat, it.lng) }
        .filter { isFresh(it.ageSeconds, ttlSeconds) }
        .distinctBy { it.userId }
        .take(max)
        .toList()
}
