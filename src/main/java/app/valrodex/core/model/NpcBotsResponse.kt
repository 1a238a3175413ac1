/*
 * Holds a city's bot list; defaults let a payload that lacks any field still decode.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcBotsResponse(
    val city: String = "warsaw",
    val serverTime: String = "",
    val count: Int = 0,
    val bots: List<NpcBotDto> = emptyList()
)
