/*
 * Serializable result model whose fields all have defaults, so decoding fills any property missing
 * from the input with those values.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcGiftResponse(
    val collected: Boolean = false,
    val kind: String = "collectible",
    val point: PointDto? = null,
    val bot: NpcGiftBotDto? = null,
    val cooldownHours: Int = 24,
    val day: String = "",
)
