package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys take their defaults, so absent type and kind decode as poi and stop; lat and lng
 * have no default, so decoding fails without them.
 */
@Serializable
data class PointDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: String = "poi",
    val lat: Double,
    val lng: Double,
    val alt: Double? = null,
    val kind: String = "stop",
    val collectibleCategory: String? = null,
    val sponsorId: String? = null,
    val city: String? = null,
    /** Indica se o ponto está publicado. */
    val isPublished: Boolean = false,
    /** Payload JSON extra. */
    val payload: JsonElement? = null,
    /** Data de criação. */
    val createdAt: String? = null,
    /** Data de atualização. */
    val updatedAt: String? = null,
)
