package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Approach response: route geometry with its distance and duration. */
@Serializable
data class ApproachResponse(
    val geometry: JsonElement? = null,
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null,
)
