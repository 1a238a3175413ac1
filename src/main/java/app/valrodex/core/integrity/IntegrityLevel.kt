package app.valrodex.core.integrity

/**
 * Enforcement ladder. Strikes (BLOCK events, one per reason per 60 s window)
 * escalate: 1 → 5 min lock, 2 → 10 min lock, 3 → ban.
 */
enum class IntegrityLevel(val wire: String) {
    /**
     * The string on each level is what wire serialises; level() picks one per check.
     */
    NONE("none"),
    /**
     * Chosen by level() while a lock is active with fewer than two strikes.
     */
    LOCK_5("lock5"),
    LOCK_10("lock10"),
    BANNED("banned"),
}
