package app.valrodex.core.integrity

/**
 * WARN: advisory. BLOCK: can count as a strike
 * (see [IntegrityPolicy.shouldCountStrike]).
 */
enum class IntegritySeverity(val wire: String) {
    /**
     * WARN is never debounced by the monitor and never counts as a strike.
     */
    WARN("warn"),
    BLOCK("block"),
}
