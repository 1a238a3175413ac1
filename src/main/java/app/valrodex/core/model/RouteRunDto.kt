/*
 * Describes one run of a route as a serializable record, including the stops completed so far.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take their defaults, such as stop position 1 and zero meters.
 */
@Serializable
data class RouteRunDto(
    val id: String,
    val routeId: String,
    val status: String,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val lastActiveAt: String? = null,
    val currentStopPosition: Int = 1,
    val distanceCreditedMeters: Double = 0.0,
    val routeName: String? = null,
    val stopCount: Int? = null,
    val completedStops: List<StopCompletionDto> = emptyList(),
)
