package app.valrodex.app.ui.map.arcore

import app.valrodex.app.ui.map.RouteStartMarker
import app.valrodex.core.model.RouteDto

/**
 * ARCore route-detail memory.
 *
 * Pure: the map screen supplies freshly fetched route details and this class
 * decides what to keep and what to request next. It never fetches anything.
 */
class ArRouteCache {
    /**
     * Insertion-ordered map of fetched details, keyed by route id.
     */
    private val details = linkedMapOf<String, RouteDto>()

    /** Route ids that are never requested again. */
    private val attempted = hashSetOf<String>()

    val size: Int get() = details.size

    fun detail(routeId: String?): RouteDto? = routeId?.let { details[it] }

    /** Stores a fetched detail. Returns true when the stored detail changed. */
    fun remember(route: RouteDto?): Boolean {
        if (route == null) return false
        val old = details[route.id]
        details[route.id] = route
        // A first store for an id counts as a change, since there was no old value.
        return old != route
    }

    /** Marks a route id so its detail is not requested again. */
    fun markAttempted(routeId: String) {
        attempted += routeId
    }

    /** Ids whose detail we still need: the active run route first, then nearby
     * starts inside [LOAD_RADIUS], nearest first; at most [max] in total. */
    fun wantedDetails(
        runRouteId: String?,
        starts: List<RouteStartMarker>,
        fromLat: Double?,
        fromLng: Double?,
        max: Int = MAX_PER_ROUND,
    ): List<String> {
        // An ordered set keeps the run route first and drops a start that repeats its id.
        val wanted = linkedSetOf<String>()
        runRouteId?.takeIf { it.isNotBlank() }?.let { id ->
            if (details[id] == null && id !in attempted) wanted += id
        }
        // Without a viewer position, only the run route can be wanted.
        if (fromLat != null && fromLng != null) {
            starts.asSequence()
                .filter { it.routeId !in attempted && it.routeId !in details }
                .filter { it.lat.isFinite() && it.lng.isFinite() }
                .filter { ArMarkerPlan.distanceMeters(fromLat, fromLng, it.lat, it.lng) <= LOAD_RADIUS }
                .sortedBy { ArMarkerPlan.distanceMeters(fromLat, fromLng, it.lat, it.lng) }
                .forEach { wanted += it.routeId }
        }
        // A max of 0 yields nothing; a negative max makes take throw.
        return wanted.take(max)
    }

    /** Already-known nearby details inside [LOAD_RADIUS], closest start first. */
    fun nearbyRoutes(
        starts: List<RouteStartMarker>,
        fromLat: Double?,
        fromLng: Double?,
    ): List<RouteDto> {
        // Without a viewer position, nothing counts as nearby.
        if (fromLat == null || fromLng == null) return emptyList()
        return starts.asSequence()
            .filter { it.lat.isFinite() && it.lng.isFinite() }
            .filter { ArMarkerPlan.distanceMeters(fromLat, fromLng, it.lat, it.lng) <= LOAD_RADIUS }
            .sortedBy { ArMarkerPlan.distanceMeters(fromLat, fromLng, it.lat, it.lng) }
            .mapNotNull { details[it.routeId] }
            .toList()
    }

    companion object {
        /** Radius in meters around the viewer within which route starts count as nearby. */
        const val LOAD_RADIUS = 300.0
        /**
         * Upper bound on ids returned by one wantedDetails call.
         */
        const val MAX_PER_ROUND = 3
    }
}
