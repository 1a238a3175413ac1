/*
 * Request body for creating a lobby, where the route and the member cap are both optional.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopCreateLobbyRequest(
    val routeId: String? = null,
    val maxMembers: Int? = null,
)
