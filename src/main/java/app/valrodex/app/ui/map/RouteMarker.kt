/*
 * Describes a route marker on the map: coordinates, a raw state string, and two flags derived from
 * that string.
 */
package app.valrodex.app.ui.map

import app.valrodex.app.ui.map.puck3d.RouteMarkerGeometry

data class RouteMarker(
    val key: String,
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val state: String,
    val position: Int,
    val label: String
) {
    val highlighted: Boolean get() = RouteMarkerGeometry.isHighlighted(state)
    /**
     * Exact, case-sensitive match.
     */
    val done: Boolean get() = state == "done"
}
