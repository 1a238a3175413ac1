/*
 * Serializable snapshot of one NPC bot: identity, position, movement, an optional gift and route
 * details; every field has a default, so decoding tolerates missing properties.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcBotDto(
    val code: String = "",
    val name: String = "",
    val kind: String = "generic",
    val city: String = "warsaw",
    val modelRef: String? = null,
    val icon: String = "🤖",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val bearing: Double = 0.0,
    val speedMps: Double = 1.4,
    val active: Boolean = true,
    val distanceMeters: Int? = null,
    /** Если есть — на этом боте лежит подарок. */
    val gift: NpcGiftDto? = null,
    val routeVersion: String? = null,
    val routeMeters: Int? = null,
    val routeOffsetMeters: Double? = null,
    val routeSource: String? = null
) {
    /**
     * Mirrors code exactly, so two bots with the same code share one key.
     */
    val key: String get() = code
}
