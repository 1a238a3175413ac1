/*
 * Join result; any field missing from the decoded payload falls back to null or false.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopJoinResponse(
    val lobby: CoopLobbyDto? = null,
    val joined: Boolean = false,
    val alreadyMember: Boolean = false,
)
