/*
 * Holds a user's totals, collected find ids and optional active run; every property has a default,
 * so absent fields decode as zero, empty or null.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserStatsDto(
    val totalDistanceMeters: Double = 0.0,
    val routesCompleted: Int = 0,
    val findsCollected: Int = 0,
    val collectedFindIds: List<String> = emptyList(),
    val activeRun: RouteRunDto? = null,
)
