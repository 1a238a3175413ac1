package app.valrodex.app.ui.arcam

import app.valrodex.app.ui.map.RouteStartMarker
import app.valrodex.app.ui.map.arcore.RouteStartsState
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteStopDto

/** Ceiling on simultaneously placed live-AR targets. */
const val ARCAM_MAX_TARGETS = 4

/**
 * Pool the live-AR targets in order: the active route's stops, saved routes' starts, then
 * standalone collectibles.
 *
 * Already-completed stops and already-collected finds leave the pool entirely, as do targets
 * with a non-finite coordinate.
 */
fun buildArCamTargets(
    stops: List<RouteStopDto>,
    collectibles: List<PointDto>,
    completedStopPointIds: Set<String>,
    collectedFindIds: Set<String>,
    nextStopPointId: String?,
    routeStarts: List<RouteStartMarker>,
    routeStopPointIds: Set<String> = emptySet(),
): List<ArCamTarget> {
    // The result keeps this order (stops, then starts, then finds) and is not cut to
    // ARCAM_MAX_TARGETS here.
    val routeTargets = stops
        .filter {
            val point = it.point
            point.lat.isFinite() &&
                point.lng.isFinite() &&
                point.id !in completedStopPointIds
        }
        .mapNotNull { stop ->
            val point = stop.point
            val target = ArCamTarget(
                id = point.id,
                name = point.name,
                lat = point.lat,
                lng = point.lng,
                kind = when (point.id) {
                    // A point id is a non-null String, so a null nextStopPointId marks no stop as
                    // NEXT_STOP; every stop sharing the id is marked.
                    nextStopPointId -> ArCamTargetKind.NEXT_STOP
                    else -> ArCamTargetKind.ROUTE_STOP
                },
                belongsToRoute = true,
            )
            target
        }
    val starts = routeStarts
        .mapNotNull { marker ->
            marker.takeIf { it.lat.isFinite() && it.lng.isFinite() }?.let {
                // The "route-start:" prefix keeps a start's id apart from a point whose raw id
                // equals the routeId.
                ArCamTarget(
                    id = "route-start:${it.routeId}",
                    name = it.name,
                    lat = it.lat,
                    lng = it.lng,
                    kind = ArCamTargetKind.ROUTE_START,
                )
            }
        }
    val finds = collectibles
        .filter { it.id !in collectedFindIds && it.lat.isFinite() && it.lng.isFinite() }
        .map {
            // A collectible whose id is also an uncompleted route stop yields a second target with
            // the same id, flagged belongsToRoute.
            ArCamTarget(
                id = it.id,
                name = it.name,
                lat = it.lat,
                lng = it.lng,
                kind = ArCamTargetKind.FIND,
                belongsToRoute = it.id in routeStopPointIds,
            )
        }
    return routeTargets + starts + finds
}

/**
 * Maps the shared route-starts load `state` to the ArCam route-data hint.
 *
 * Only `EMPTY` and `FAILED` surface a hint; `LOADING` and `READY` give none.
 */
fun arCamRouteDataHint(state: RouteStartsState): ArCamRouteDataHint =
    when (state) {
        // This when has no else branch, so a new RouteStartsState value fails to compile until it
        // is mapped here.
        RouteStartsState.EMPTY -> ArCamRouteDataHint.EMPTY
        RouteStartsState.FAILED -> ArCamRouteDataHint.FAILED
        RouteStartsState.LOADING, RouteStartsState.READY -> ArCamRouteDataHint.NONE
    }
