/*
 * Serializable sync reply; missing fields decode as zero accepted events and null stats.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivitySyncResponse(
    val acceptedEvents: Int = 0,
    val stats: UserStatsDto? = null
)
