/*
 * Serializable holder whose single points property carries a list of PointDto values.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsResponse(
    val points: List<PointDto>
)
