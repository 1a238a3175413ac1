/*
 * Pairs a route with a distance in meters that may be null.
 */
package app.valrodex.app.ui.routes

import app.valrodex.core.model.RouteDto

data class NearbyRoute(
    val route: RouteDto,
    val distanceMeters: Double?,
)
