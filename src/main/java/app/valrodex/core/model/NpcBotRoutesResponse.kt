/*
 * Wraps a list of routes with a city, server time and count; the city defaults to "warsaw".
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcBotRoutesResponse(
    val city: String = "warsaw",
    val serverTime: String = "",
    val count: Int = 0,
    val routes: List<NpcBotRouteDto> = emptyList(),
)
