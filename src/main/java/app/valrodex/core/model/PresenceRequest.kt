/*
 * Serializable payload in which lat and lng are required, while heading defaults to null and may
 * be omitted.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PresenceRequest(
    val lat: Double,
    val lng: Double,
    val heading: Double? = null
)
