package app.valrodex.app.ui.map

import app.valrodex.app.ui.map.puck3d.FindMarkersLayer
import app.valrodex.app.ui.map.puck3d.FindMarkersLayerHost
import app.valrodex.app.ui.map.puck3d.RouteMarkersLayer
import app.valrodex.app.ui.map.puck3d.RouteMarkersLayerHost

// MarkerPlanPush — pure translation: driver plan → layer-host lists/visibility, plus the two push helpers.
object MarkerPlanPush {

    // ---- FIND ----------------------------------------------------------------------------------------------
    // Markers (default image) + collected-faded done markers + focused last. `clusters` are NOT part of this
    // list — they are pushed separately through `updateClusters`.
    fun findMarkers(plan: FindMarkersPlan): List<FindMarkersLayerHost.Marker> = buildList {
        // Host coordinates go lng first, then lat. Plain markers pass no style key, so they get
        // the host default.
        plan.markers.forEach { add(FindMarkersLayerHost.Marker(it.id, it.lng, it.lat)) }
        plan.fadedCollected.forEach { add(FindMarkersLayerHost.Marker(it.id, it.lng, it.lat, "find-done")) }
        plan.focused?.let { add(FindMarkersLayerHost.Marker(it.id, it.lng, it.lat, "find-focused")) }
    }

    // ---- ROUTE ----------------------------------------------------------------------------------------------
    // One host marker per plan marker, carrying its state as-is. Visibility = non-empty.
    fun routeMarkers(plan: RouteMarkersPlan): List<RouteMarkersLayerHost.Marker> =
        plan.markers.map { RouteMarkersLayerHost.Marker(it.key, it.lng, it.lat, it.state) }

    /**
     * Clusters or a focused marker alone keep the layer visible. Faded collected markers alone do
     * not.
     */
    fun findVisible(plan: FindMarkersPlan): Boolean =
        plan.markers.isNotEmpty() || plan.clusters.isNotEmpty() || plan.focused != null
    fun routeVisible(plan: RouteMarkersPlan): Boolean = plan.markers.isNotEmpty()

    // ---- the two pushes into the layers ------------------------------------------------------------------------
    fun toFind(layer: FindMarkersLayer, plan: FindMarkersPlan) { layer.updateMarkers(findMarkers(plan)); layer.updateClusters(plan.clusters); layer.updateVisibility(findVisible(plan)) }
    fun toRoute(layer: RouteMarkersLayer, plan: RouteMarkersPlan) { layer.updateMarkers(routeMarkers(plan)); layer.updateVisibility(routeVisible(plan)) }

}
