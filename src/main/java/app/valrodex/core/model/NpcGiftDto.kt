/*
 * Serializable gift payload; missing fields decode to an empty point id and a 24-hour cooldown.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcGiftDto(
    val pointId: String = "",
    val cooldownHours: Int = 24,
)
