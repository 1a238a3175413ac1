/*
 * Serializable latitude/longitude pair; either coordinate missing from decoded input becomes 0.0.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcRoutePointDto(val lat: Double = 0.0, val lng: Double = 0.0)
