/*
 * Serializable latitude/longitude payload; heading is optional and defaults to null when omitted.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopPositionRequest(
    val lat: Double,
    val lng: Double,
    val heading: Double? = null,
)
