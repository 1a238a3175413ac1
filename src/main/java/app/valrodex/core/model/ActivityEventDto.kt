/*
 * Serializable record of one activity event carrying a raw JSON payload.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Omitted route, run, point or payload keys decode as null.
 */
@Serializable
data class ActivityEventDto(
    val id: String,
    val type: String,
    val occurredAt: String,
    val routeId: String? = null,
    val runId: String? = null,
    val pointId: String? = null,
    val payload: JsonElement? = null,
)
