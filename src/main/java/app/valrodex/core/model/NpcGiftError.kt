/*
 * Serializable gift error body; missing keys decode to "server_error", an empty message and null
 * distance, radius, cooldown and day.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcGiftError(
    val error: String = "server_error",
    val message: String = "",
    val distanceMeters: Int? = null,
    val radiusMeters: Int? = null,
    val cooldownHours: Int? = null,
    val day: String? = null,
)
