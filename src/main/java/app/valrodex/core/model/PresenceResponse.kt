/*
 * Serializable presence payload whose sharing flag, radius, TTL and user list default when absent.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PresenceResponse(
    val sharePosition: Boolean = false,
    val radiusMeters: Int = 3000,
    val ttlSeconds: Int = 300,
    val users: List<NearbyUserDto> = emptyList(),
)
