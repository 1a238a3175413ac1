/*
 * Holds one history event for kotlinx.serialization; only id and type are required, so any other
 * key missing from the JSON decodes as null.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * payload stays a raw JsonElement, so its shape is not fixed here and callers must read it
 * themselves.
 */
@Serializable
data class HistoryEventDto(
    val id: String,
    val type: String,
    val occurredAt: String? = null,
    val routeId: String? = null,
    val pointId: String? = null,
    val routeName: String? = null,
    val pointName: String? = null,
    val pointLat: Double? = null,
    val pointLng: Double? = null,
    val pointImageUrl: String? = null,
    val payload: JsonElement? = null,
)
