package app.valrodex.app.ui.map

/**
 * A route's start shown as a map marker. [description]/[stopCount] are optional metadata and
 * may be null.
 */
data class RouteStartMarker(
    val routeId: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val stopCount: Int?,
    val description: String?,
)
