package app.valrodex.app.ui.map

/** A route stop: where to go + what to call it. */
data class RouteStopPoint(val id: String, val name: String, val lat: Double, val lng: Double)
