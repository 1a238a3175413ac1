package app.valrodex.app.ui.map.arcore

import app.valrodex.app.ui.map.RouteStartMarker
import app.valrodex.ar.ArMarkerRequest
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Turns the collectible + route-start POIs the map is showing, the stops of the
 * active route and the stops of nearby routes into the [ArMarkerRequest]s the
 * AR screen needs.
 */
object ArMarkerPlan {
    /** Marker kinds. */
    const val FIND = "find"
    const val FIND_DONE = "find_done"
    const val ROUTE_START = "route_start"

    /** Route-stop marker kinds. Carry [ArMarkerRequest.belongsToRoute] = true. */
    const val ROUTE_STOP = "route_stop"
    const val ROUTE_NEXT = "route_next"
    const val ROUTE_DONE = "route_done"

    const val MAX_MARKERS = 12
    /** Radius around the launch position within which a marker group is kept. */
    const val LOAD_RADIUS_M = 300.0
    /** Smaller radius for the stops of nearby routes. */
    const val NEARBY_STOPS_RADIUS_M = 150.0
    /** Hard cap on the number of markers returned, enforced after grouped selection. */
    const val MAX_SENT = 120

    /**
     * The markers in group order: next route stop, other route stops, completed
     * route stops, route starts, open finds, collected finds, nearby route stops.
     *
     * [collectedFindIds] marks which collectibles the user has claimed;
     * [completedStopPointIds] and [nextStopPointId] pick the kind of each
     * active-route stop.
     */
    fun from(
        collectibles: List<PointDto>,
        collectedFindIds: Set<String>,
        routeStarts: List<RouteStartMarker>,
        activeRoute: RouteDto?,
        completedStopPointIds: Set<String>,
        nextStopPointId: String?,
        /** Position at AR launch; when known, each group is limited to its radius
         * and sorted by distance. */
        fromLat: Double? = null,
        fromLng: Double? = null,
        /** Nearby routes whose stops are added as route_stop markers. */
        nearbyRouteStops: List<RouteDto> = emptyList(),
    ): List<ArMarkerRequest> {
        // Ids of active and nearby route stops; a collectible whose id is here is flagged
        // belongsToRoute.
        val arRouteStopIds = buildSet {
            activeRoute?.stops?.forEach { add(it.point.id) }
            nearbyRouteStops.forEach { route -> route.stops.forEach { add(it.point.id) } }
        }
        val routeNext = ArrayList<ArMarkerRequest>(1)
        val routeOther = ArrayList<ArMarkerRequest>()
        val routeDone = ArrayList<ArMarkerRequest>()
        activeRoute?.stops?.forEach { sd ->
            val stop = sd.point
            val kind = when {
                // Completed is checked before next, so a stop that is both gets ROUTE_DONE.
                stop.id in completedStopPointIds -> ROUTE_DONE
                stop.id == nextStopPointId -> ROUTE_NEXT
                else -> ROUTE_STOP
            }
            val marker = ArMarkerRequest(
                stop.id, stop.name, kind, stop.lat, stop.lng, stop.alt,
                belongsToRoute = true,
            )
            when (kind) {
                ROUTE_NEXT -> routeNext += marker
                ROUTE_DONE -> routeDone += marker
                else -> routeOther += marker
            }
        }
        val routeStartMarkers = routeStarts.map {
            // The prefix keeps route-start ids apart from point ids.
            ArMarkerRequest("route-start:${it.routeId}", it.name, ROUTE_START, it.lat, it.lng)
        }
        val findMarkers = ArrayList<ArMarkerRequest>(collectibles.size)
        val findDoneMarkers = ArrayList<ArMarkerRequest>()
        collectibles.forEach { p ->
            val done = p.id in collectedFindIds
            val kind = if (done) FIND_DONE else FIND
            val marker = ArMarkerRequest(
                p.id, p.name, kind, p.lat, p.lng, p.alt,
                // Collected finds are no longer collectible.
                collectible = !done, belongsToRoute = p.id in arRouteStopIds,
            )
            (if (done) findDoneMarkers else findMarkers).add(marker)
        }
        // Nearby routes' stops join as route_stop: collectibles and the active
        // route take precedence on id collision.
        val seen = HashSet<String>(
            collectibles.size + routeStarts.size * 2,
        )
        // Seeding with collectible and active-route ids drops nearby stops that share them.
        // seen.add also keeps a stop shared by several nearby routes only once.
        collectibles.forEach { seen += it.id }
        activeRoute?.stops?.forEach { seen += it.point.id }
        val nearbyStopMarkers = ArrayList<ArMarkerRequest>()
        nearbyRouteStops.forEach { route ->
            if (route.id == activeRoute?.id) return@forEach
            route.stops.forEach { sd ->
                val s = sd.point
                if (seen.add(s.id)) nearbyStopMarkers.add(
                    ArMarkerRequest(
                        s.id, s.name, ROUTE_STOP, s.lat, s.lng, s.alt,
                        belongsToRoute = true,
                    ),
                )
            }
        }
        val capacity = collectibles.size + routeStarts.size +
            (activeRoute?.stops?.size ?: 0) + nearbyStopMarkers.size
        val out = ArrayList<ArMarkerRequest>(capacity)
        fun appendGroup(group: List<ArMarkerRequest>, radiusM: Double = LOAD_RADIUS_M) {
            if (group.isEmpty()) return
            // Without a launch position, every group is kept whole and in input order.
            if (fromLat == null || fromLng == null) { out += group; return }
            out += group
                .filter { distanceMeters(fromLat, fromLng, it.lat, it.lng) <= radiusM }
                .sortedBy { distanceMeters(fromLat, fromLng, it.lat, it.lng) }
        }
        appendGroup(routeNext)
        appendGroup(routeOther)
        appendGroup(routeDone)
        appendGroup(routeStartMarkers)
        appendGroup(findMarkers)
        appendGroup(findDoneMarkers)
        appendGroup(nearbyStopMarkers, NEARBY_STOPS_RADIUS_M)
        // The cap is applied after grouping, so when over 120 the later groups (collected finds,
        // nearby stops) are dropped first.
        return out.take(MAX_SENT)
    }

    /** Equirectangular distance approximation in meters. */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val lng = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2.0))
        // Example: 0.001° of latitude is about 0.001·π/180·6,371,000 ≈ 111 m. At 60° latitude,
        // 0.001° of longitude is about 56 m. The approximation is good over the 150–300 m radii
        // used here.
        return sqrt(dLat * dLat + lng * lng) * 6_371_000.0
    }

    /**
     * The route the AR screen labels against: the selected route, or else the
     * in-run route.
     */
    fun routeForAr(selectedRoute: RouteDto?, runRoute: RouteDto?): RouteDto? = selectedRoute ?: runRoute
}
