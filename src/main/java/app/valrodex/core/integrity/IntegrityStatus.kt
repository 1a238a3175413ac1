package app.valrodex.core.integrity

/**
 * Snapshot of the integrity ladder state.
 */
data class IntegrityStatus(
    val level: IntegrityLevel = IntegrityLevel.NONE,
    val strikes: Int = 0,
    /** Lock expiry, or null when not locked. */
    val lockedUntilMs: Long? = null,
    val banned: Boolean = false,
    /** Number of pending reports. */
    val pendingReports: Int = 0,
) {
    /**
     * Clamped so strikes beyond the ban threshold never show a negative count.
     */
    val strikesLeft: Int get() = (IntegrityPolicy.BAN_AFTER_STRIKES - strikes).coerceAtLeast(0)
    /**
     * A null expiry reads as 0, so it is unlocked for any positive now. Banned is always locked.
     */
    fun lockedAt(nowMs: Long): Boolean = banned || (lockedUntilMs ?: 0L) > nowMs
    /**
     * Integer division truncates: 1 999 ms left shows as 1 second.
     */
    fun remainingSeconds(nowMs: Long): Long =
        (((lockedUntilMs ?: 0L) - nowMs).coerceAtLeast(0L) / 1000L)

    /** True once at least one strike exists. */
    val showsNotice: Boolean get() = strikes >= 1
}
