/*
 * Serializable route stop; only point is required, and missing id, notes or position fall back to
 * their defaults.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RouteStopDto(
    val id: String? = null,
    val position: Int = 0,
    val notes: String? = null,
    val point: PointDto,
)
