/*
 * Serializable run-start payload carrying a route id and coordinates, plus eventId and occurredAt,
 * which default to null when omitted.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StartRunRequest(
    val routeId: String,
    val lat: Double,
    val lng: Double,
    val eventId: String? = null,
    val occurredAt: String? = null,
)
