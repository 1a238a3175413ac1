/*
 * Wraps a serializable list of history events; a missing history field decodes as an empty list.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val history: List<HistoryEventDto> = emptyList(),
)
