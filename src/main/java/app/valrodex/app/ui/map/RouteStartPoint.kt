package app.valrodex.app.ui.map

/**
 * A route start as a map point: id/name/lat/lng.
 */
data class RouteStartPoint(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
)
