/*
 * Serializable record of one completed route stop, with the unlock method used and an optional
 * completion time.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StopCompletionDto(
    val routeStopId: String,
    val pointId: String,
    val position: Int,
    val method: String,
    val completedAt: String? = null,
)
