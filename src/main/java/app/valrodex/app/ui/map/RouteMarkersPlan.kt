package app.valrodex.app.ui.map

import app.valrodex.app.ui.map.puck3d.FindMarkerGeometry
import app.valrodex.app.ui.map.puck3d.RouteMarkerGeometry
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Decides which route markers to draw on the map.
 *
 * Two modes:
 *  • Browse (no active route): each route start as a "start" marker.
 *  • Route (active route): every valid stop as a numbered marker — next · done ✓ · first · stop.
 * The result is capped at [maxDraw] markers, keeping the highest priority ones.
 */
data class RouteMarkersPlan(val mode: String, val markers: List<RouteMarker>, val candidates: Int, val skipped: Int, val maxDraw: Int) {
    val drawnTotal: Int get() = markers.size
    val startMarkers: List<RouteMarker> get() = markers.filter { it.state == "start" }
    val stopMarkers: List<RouteMarker> get() = markers.filter { it.state != "start" }
    val highlighted: List<RouteMarker> get() = markers.filter { it.highlighted }
    val doneTotal: Int get() = markers.count { it.done }

    companion object {
        const val MAX_DRAW: Int = 40

        const val MODE_EMPTY: String = "empty"
        const val MODE_BROWSE: String = "browse"
        const val MODE_ROUTE: String = "route"

        // Lower = drawn first under the cap.
        fun priority(state: String): Int =
            when (state) { "next" -> 0; "start" -> 0; "first" -> 1; "stop" -> 2; else -> 3 }

        /**
         * Builds the plan: mode + draw-set + cap.
         * `activeRouteId = null` ⇒ Browse (routeStarts); `!= null` ⇒ Route (stops).
         */
        fun of(
            routeStarts: List<RouteStartPoint> = emptyList(),
            stops: List<RouteStopPoint> = emptyList(),
            nextStopPointId: String? = null,
            focusedStopIndex: Int? = null,
            completedStopPointIds: Set<String> = emptySet(),
            activeRouteId: String? = null,
            maxDraw: Int = MAX_DRAW,
        ): RouteMarkersPlan {
            val browse = activeRouteId == null
            val candidates = if (browse) browseCandidates(routeStarts)
                             else routeCandidates(stops, nextStopPointId, focusedStopIndex, completedStopPointIds)
            // A negative maxDraw draws nothing, and every candidate counts as skipped.
            val cap = maxDraw.coerceAtLeast(0)
            // sortedBy is stable, so ties keep the candidate order (distance in Browse, route
            // order in Route); "done" falls to priority 3 and is dropped first under the cap.
            val ranked = candidates.sortedBy { priority(it.state) }
            val drawn = ranked.take(cap)
            // Route: stops in route order. Browse: keeps the distance order from browseCandidates.
            val ordered = if (browse) drawn else drawn.sortedWith(compareBy({ it.position }, { it.id }))
            // An active route with no valid stops still reports MODE_EMPTY.
            val mode = if (candidates.isEmpty()) MODE_EMPTY else if (browse) MODE_BROWSE else MODE_ROUTE
            return RouteMarkersPlan(mode, ordered, candidates.size, candidates.size - drawn.size, cap)
        }

        // ── Route mode: one marker per valid stop, in route order ───────────────────────────
        private fun routeCandidates(
            stops: List<RouteStopPoint>,
            nextStopPointId: String?,
            focusedStopIndex: Int?,
            completedStopPointIds: Set<String>,
        ): List<RouteMarker> {
            val out = ArrayList<RouteMarker>()
            stops.forEachIndexed { i, s ->
                if (!(s.lat.isFinite() && s.lng.isFinite()) || s.id.isEmpty()) return@forEachIndexed
                // The number comes from the index in the input list, so a skipped invalid stop
                // leaves a gap: if index 1 is invalid, the markers read 1 and 3.
                val order = i + 1
                val isCompleted = s.id in completedStopPointIds
                // A stop matching either the id or the focused index becomes "next", so two stops
                // can be "next" at once.
                val isNext = (nextStopPointId != null && s.id == nextStopPointId) ||
                    (focusedStopIndex != null && i == focusedStopIndex)
                // "next" outranks "done", and "first" applies only when index 0 itself is valid.
                val state = when { isNext -> "next"; isCompleted -> "done"; i == 0 -> "first"; else -> "stop" }
                out += RouteMarker(
                    "s:${s.id}", s.id, s.name, s.lat, s.lng,
                    state, order, if (isCompleted) "✓ $order. ${s.name}" else "$order. ${s.name}",
                )
            }
            return out
        }

        // ── Browse mode: every valid route start, nearest to the center first ───────────────
        private fun browseCandidates(starts: List<RouteStartPoint>): List<RouteMarker> {
            val pts = starts.filter { it.lat.isFinite() && it.lng.isFinite() && it.id.isNotEmpty() }
            if (pts.isEmpty()) return emptyList()
            // The center is the mean of the valid starts, not the visible map center.
            val centerLat = pts.map { it.lat }.average()
            val centerLng = pts.map { it.lng }.average()
            return pts.withIndex()
                .map { (_, s) ->
                    RouteMarker("r:${s.id}", s.id, s.name, s.lat, s.lng, "start", 0, s.name) to
                        distanceMeters(s.lat, s.lng, centerLat, centerLng)
                }
                .sortedWith(compareBy({ it.second }, { it.first.id }))
                .map { it.first }
        }

        /** Approximate local distance in meters from a center point; used to rank the browse candidates. */
        fun distanceMeters(lat: Double, lng: Double, centerLat: Double, centerLng: Double): Double {
            // Flat-earth approximation: one degree of longitude shrinks with cos(latitude), e.g.
            // at 60° it spans about 55,660 m against 111,320 m at the equator.
            val y = (lat - centerLat) * 110_540.0
            val x = (lng - centerLng) * 111_320.0 * cos(Math.toRadians(centerLat))
            return sqrt(y * y + x * x)
        }

        // ── Draw-call budget readout ─────────────────────────────────────────────────────────
        /** Vertex and draw-call estimate for the marker layers; vertex data has [VERTEX_STRIDE]
         *  values per vertex, and the draw-call figure assumes 3 per call (a rough estimate). */
        fun drawBudget(findMarkers: Int, fadedFinds: Int, routeMarkers: List<RouteMarker>): DrawBudget {
            // size counts values, not vertices, and the geometry is rebuilt once per call.
            val findVerts = findMarkers * FindMarkerGeometry.buildVertices(FindMarkerGeometry.BOXES).size
            val fadedVerts = fadedFinds * FindMarkerGeometry.buildVertices(FindMarkerGeometry.BOXES_FADED).size
            val routeVerts = routeMarkers.sumOf { RouteMarkerGeometry.buildVertices(it.state).size }
            val vertices = findVerts + fadedVerts + routeVerts
            val instances = findMarkers + fadedFinds + routeMarkers.size
            // With 36 values this gives 36 / 6 = 6 vertices and 36 / 18 = 2 for the draw-call
            // figure.
            return DrawBudget(
                instances,
                vertices,
                vertices / VERTEX_STRIDE,
                vertices / (VERTEX_STRIDE * 3),
                instances,
            )
        }

        const val VERTEX_STRIDE: Int = 6
    }
}
