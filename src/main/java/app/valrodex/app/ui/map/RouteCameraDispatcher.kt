/*
 * Moves the map camera once for each route camera command, framing the whole route, one stop or an
 * approach path. Nothing moves while the camera follows the user or the command is Idle. A
 * remembered CameraCommandWatch decides from the command's token whether to dispatch. The bottom
 * padding keeps the framed points above any bottom occlusion.
 */
package app.valrodex.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.valrodex.core.model.RouteStopDto
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo

/** Animates the route camera for each new command, unless the camera follows the user. */
@Composable
@MapboxMapComposable
internal fun RouteCameraDispatcher(
    followUser: Boolean,
    cameraCommand: RouteCameraCommand,
    bottomOcclusionPx: Double,
    pathPoints: List<Point>,
    activeStops: List<RouteStopDto>,
    approachPoints: List<Point>,
) {
    // Remembered so its record of tokens survives recompositions and effect reruns.
    val commandWatch = remember { CameraCommandWatch() }

    // Reruns only when these three keys change; new path, stop or approach lists alone do not
    // restart it.
    MapEffect(followUser, cameraCommand, bottomOcclusionPx) { mapView ->
        if (followUser || cameraCommand is RouteCameraCommand.Idle) {
            return@MapEffect
        }
        // When markDispatched returns false for this token, nothing moves; it is only asked after
        // the follow and Idle checks pass.
        if (!commandWatch.markDispatched(cameraCommand.token)) {
            return@MapEffect
        }
        // The bottom padding clears the occlusion by 48 px with a floor of 160: 300 gives 348, and
        // 50 gives 98, raised to 160.
        val bottomPadding = (bottomOcclusionPx + 48.0).coerceAtLeast(160.0)
        when (val command = cameraCommand) {
            // Idle already returned above; this branch only completes the when.
            RouteCameraCommand.Idle -> Unit

            is RouteCameraCommand.Overview -> {
                val points =
                    when {
                        // A path needs at least two points to frame; otherwise the stop points are
                        // used, so one path point with stops frames the stops.
                        pathPoints.size >= 2 -> pathPoints
                        activeStops.isNotEmpty() ->
                            activeStops.map { Point.fromLngLat(it.point.lng, it.point.lat) }
                        else -> emptyList()
                    }
                if (points.isEmpty()) {
                    return@MapEffect
                }
                // EdgeInsets order is top, left, bottom, right.
                val padding = EdgeInsets(100.0, 48.0, bottomPadding, 48.0)
                mapView.mapboxMap.flyTo(
                    mapView.mapboxMap.cameraForCoordinates(
                        points,
                        CameraOptions.Builder()
                            .pitch(42.0)
                            .bearing(0.0)
                            .build(),
                        padding,
                        null,
                        null,
                    ),
                    MapAnimationOptions.Builder().duration(950L).build(),
                )
            }

            is RouteCameraCommand.FocusStop -> {
                // An out-of-range stop index dispatches nothing.
                val stop = activeStops.getOrNull(command.stopIndex) ?: return@MapEffect
                mapView.mapboxMap.flyTo(
                    CameraOptions.Builder()
                        .center(Point.fromLngLat(stop.point.lng, stop.point.lat))
                        .zoom(16.5)
                        .pitch(52.0)
                        .padding(EdgeInsets(72.0, 40.0, bottomPadding, 40.0))
                        .build(),
                    MapAnimationOptions.Builder().duration(650L).build(),
                )
            }

            is RouteCameraCommand.Approach -> {
                if (approachPoints.isEmpty()) {
                    return@MapEffect
                }
                // The approach view raises the bottom padding floor to 200, so 160 becomes 200,
                // while 348 stays 348.
                val padding = EdgeInsets(100.0, 48.0, bottomPadding.coerceAtLeast(200.0), 48.0)
                mapView.mapboxMap.flyTo(
                    mapView.mapboxMap.cameraForCoordinates(
                        approachPoints,
                        CameraOptions.Builder()
                            .pitch(42.0)
                            .bearing(0.0)
                            .build(),
                        padding,
                        null,
                        null,
                    ),
                    MapAnimationOptions.Builder().duration(900L).build(),
                )
            }
        }
    }
}
