/*
 * Describes one bot route as a code, version, meters count and point list; absent fields decode to
 * defaults.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcBotRouteDto(
    val code: String = "",
    val version: String = "",
    val meters: Int = 0,
    val source: String = "osrm",
    val points: List<NpcRoutePointDto> = emptyList(),
)
