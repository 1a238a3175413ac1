/*
 * Serializable wrapper that places a UserStatsDto under a single stats field when encoded or
 * decoded.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsResponse(val stats: UserStatsDto)
