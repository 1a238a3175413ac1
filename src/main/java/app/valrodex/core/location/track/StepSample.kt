/*
 * Holds one cumulative step-counter reading and its timestamp in milliseconds.
 */
package app.valrodex.core.location.track

data class StepSample(val totalSteps: Long, val timeMs: Long)
