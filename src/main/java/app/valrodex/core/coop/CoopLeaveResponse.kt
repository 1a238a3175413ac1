/*
 * Leave result; any field missing from the decoded payload falls back to null or false.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopLeaveResponse(
    val lobby: CoopLobbyDto? = null,
    val left: Boolean = false,
    val notAMember: Boolean = false,
)
