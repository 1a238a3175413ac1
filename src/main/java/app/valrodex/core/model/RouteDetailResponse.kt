/*
 * Serializable wrapper whose one required route field holds a RouteDto, so decoding fails without
 * it.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RouteDetailResponse(
    val route: RouteDto,
)
