/*
 * Batches activity events for sync; a missing events key decodes as an empty list.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivitySyncRequest(
    val events: List<ActivityEventDto> = emptyList(),
)
