/*
 * Describes one route as a kotlinx.serialization JSON record, holding listing details, routing
 * geometry and its stops.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id and name are required, so JSON that lacks any other key still decodes to its default,
 * such as routingProfile "foot". Path and vias stay raw JsonElement values, so their shape is not
 * checked here.
 */
@Serializable
data class RouteDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val city: String? = null,
    val coverImageUrl: String? = null,
    val difficulty: String? = null,
    val tags: List<String> = emptyList(),
    val sponsored: Boolean = false,
    val estimatedMinutes: Int? = null,
    val isPublished: Boolean = false,
    val routingProfile: String = "foot",
    val path: JsonElement? = null,
    val vias: List<JsonElement> = emptyList(),
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null,
    val stopCount: Int? = null,
    val startLat: Double? = null,
    val startLng: Double? = null,
    val stops: List<RouteStopDto> = emptyList(),
    val createdBy: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
