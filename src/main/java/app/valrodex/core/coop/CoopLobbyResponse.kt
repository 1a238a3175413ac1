/*
 * Serializable wrapper for one lobby; a missing lobby field decodes to null.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopLobbyResponse(
    val lobby: CoopLobbyDto? = null,
)
