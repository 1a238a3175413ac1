/*
 * Immutable value holding a strike count, a nullable lockUntilMs and a banned flag.
 */
package app.valrodex.core.integrity

data class StrikeOutcome(
    val strikes: Int,
    val lockUntilMs: Long?,
    val banned: Boolean,
)
