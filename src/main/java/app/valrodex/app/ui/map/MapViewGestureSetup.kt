/*
 * Handles the map's touch input: a finger held still zooms step by step, and taps are routed to
 * markers, NPC bots or the player's own puck, falling back to a plain map click. The touch
 * listener records where and when a touch began, then schedules a self-reposting Runnable that
 * zooms toward that point. Both share the local down and hold variables, which each ACTION_DOWN
 * resets. mapTapTargetAt projects targets to density-independent screen space, and
 * MarkerTapGeometry picks the nearest hit. The move, scale, shove and click listeners stay
 * registered only while the effect's coroutine is suspended.
 */
package app.valrodex.app.ui.map

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.valrodex.app.ui.arcam.ArCamFix
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.puck3d.MarkerTapGeometry
import app.valrodex.core.model.NpcBotDto
import app.valrodex.puck3d.PuckScale
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.viewport.viewport
import kotlinx.coroutines.awaitCancellation

/**
 * Turns off the built-in double-tap and quick zoom, adds hold-to-zoom on touch and
 * registers the map's move, scale, shove and click listeners until the effect is cancelled.
 */
@Composable
@MapboxMapComposable
internal fun MapViewGestureSetup(
    gestures: MapGestureFlags,
    session: MapPuckSession,
    tapTargets: MapTapTargetHolder,
    npcWalk: NpcWalkDirector,
    npcSelected: MutableState<NpcBotDto?>,
    npcMessage: MutableState<String?>,
    ownFix: State<ArCamFix?>,
) {
    // Keyed on Unit, so setup runs once while this composable stays in the map; the coroutine then
    // suspends below so the listeners can be removed when it is cancelled.
    MapEffect(Unit) { mapView ->
        mapView.viewport.idle()
        // These built-in zoom gestures are turned off so they do not change zoom alongside the
        // hold gesture handled below.
        mapView.gestures.doubleTapToZoomInEnabled = false
        mapView.gestures.doubleTouchToZoomOutEnabled = false
        mapView.gestures.quickZoomEnabled = false

        // State shared by the touch listener and holdTick; maxMove is the farthest the finger has
        // moved from the down point, in view pixels.
        var downUptime = 0L
        var downX = 0f
        var downY = 0f
        var maxMove = 0f
        var holdFired = false

        // Repeats every 32 ms while the hold keeps qualifying for zoom.
        lateinit var holdTick: Runnable
        // Assigned after the lateinit declaration so the Runnable can post itself again by name.
        holdTick = Runnable {
            val heldMs = SystemClock.uptimeMillis() - downUptime
            // Returning without reposting ends the repeat chain for this touch, for example once
            // the finger has moved too far.
            if (!MapDoubleTapZoom.holdTriggersZoom(heldMs, maxMove)) {
                return@Runnable
            }
            // Haptic feedback fires only on the first zoom step of a touch, because holdFired is
            // cleared only on ACTION_DOWN.
            if (!holdFired) {
                holdFired = true
                mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            // Zoom stays anchored at the down point, not where the finger is now.
            applyHoldZoom(mapView, downX, downY)
            mapView.postDelayed(holdTick, 32L)
        }

        // Returning false leaves each event unconsumed, so the map's own gestures still see every
        // touch.
        mapView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downUptime = SystemClock.uptimeMillis()
                    downX = event.x
                    downY = event.y
                    maxMove = 0f
                    holdFired = false
                    // The first step comes 450 ms after the down: a down at uptime 10000 first
                    // ticks near 10450, then about every 32 ms while it qualifies.
                    mapView.postDelayed(holdTick, 450L)
                    session.userTouching.set(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // For dx 3 and dy 4 the distance is 5; maxMove only grows during a touch, so
                    // moving away and back still counts.
                    maxMove = maxOf(maxMove, Math.hypot(dx.toDouble(), dy.toDouble()).toFloat())
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    // A second finger cancels the pending hold, but userTouching stays true until
                    // the up or cancel.
                    mapView.removeCallbacks(holdTick)
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                -> {
                    // Ending the touch stops any pending hold tick and clears userTouching.
                    mapView.removeCallbacks(holdTick)
                    session.userTouching.set(false)
                }
            }
            false
        }

        val moveListener = MoveGestureListener(gestures, session)
        val scaleListener = ScaleGestureListener(gestures)
        val shoveListener = ShoveGestureListener(gestures)
        // Priority: registered tap targets first, then NPC bots only if no target was hit, then
        // the own puck only if neither was hit.
        val clickListener =
            OnMapClickListener { point ->
                val tapTarget = mapTapTargetAt(mapView, point, tapTargets.targets.values)
                val botActor = if (tapTarget == null) {
                    npcBotTapAt(mapView, point, npcWalk.tapTargets)
                } else {
                    null
                }
                val tappedNpc = botActor?.let(npcWalk::bot)
                // Then the player's own puck, where it stands and as tall as it is drawn (hidden in FPS mode).
                val ownPuck = ownFix.value?.takeIf { tapTarget == null && tappedNpc == null && !FpsPreferences.enabled }?.let {
                    // The own fix is wrapped as a one-item target list so it is hit-tested the
                    // same way as markers, sized by PuckScale::pixelHeight.
                    mapTapTargetAt(mapView, point, listOf(MapTapTarget("own", it.lat, it.lng, PuckScale::pixelHeight, session.onOwnPuckClick)))
                }
                when {
                    tapTarget != null -> {
                        tapTarget.onTap()
                        true
                    }

                    tappedNpc != null -> {
                        npcSelected.value = tappedNpc
                        npcMessage.value = null
                        true
                    }

                    ownPuck != null -> {
                        ownPuck.onTap()
                        true
                    }

                    else -> {
                        // Returning false leaves the click unconsumed after notifying the session.
                        session.onMapClick()
                        false
                    }
                }
            }

        mapView.gestures.addOnMoveListener(moveListener)
        mapView.gestures.addOnScaleListener(scaleListener)
        mapView.gestures.addOnShoveListener(shoveListener)
        mapView.gestures.addOnMapClickListener(clickListener)
        try {
            // Suspends until the effect is cancelled; the finally block then removes the four
            // gesture listeners.
            awaitCancellation()
        } finally {
            mapView.gestures.removeOnMoveListener(moveListener)
            mapView.gestures.removeOnScaleListener(scaleListener)
            mapView.gestures.removeOnShoveListener(shoveListener)
            mapView.gestures.removeOnMapClickListener(clickListener)
        }
    }
}

/** One hold-to-zoom step anchored at the held point ([x], [y]): in on the top half, out on the bottom. */
internal fun applyHoldZoom(mapView: MapView, x: Float, y: Float) {
    val map = mapView.mapboxMap
    // targetZoom is given the bounds 0 and 22 defined below.
    val zoom = MapDoubleTapZoom.targetZoom(map.cameraState.zoom, y, mapView.height, HOLD_ZOOM_MIN, HOLD_ZOOM_MAX)
    // Anchoring at (x, y) keeps the held screen point fixed while the zoom changes.
    map.setCamera(CameraOptions.Builder().zoom(zoom).anchor(ScreenCoordinate(x.toDouble(), y.toDouble())).build())
}

private const val HOLD_ZOOM_MIN = 0.0
private const val HOLD_ZOOM_MAX = 22.0

/**
 * The tap target nearest to the tapped [point] among [targets], hit-tested on screen like the 3D
 * markers ([MarkerTapGeometry]): each target is projected on [mapView] and takes a tap near its
 * ground anchor or its top, sized by its [MapTapTarget.screenPixels] at the current zoom.
 */
internal fun mapTapTargetAt(mapView: MapView, point: Point, targets: Collection<MapTapTarget>): MapTapTarget? {
    // No targets means no hit, and no projection work.
    if (targets.isEmpty()) return null
    val map = mapView.mapboxMap
    val camera = map.cameraState
    // Marker sizes are in density-independent pixels; screen positions are divided to match.
    val density = mapView.resources.displayMetrics.density.toDouble()
    // The tap is projected to screen pixels, then divided by density below like every anchor.
    val tap = map.pixelForCoordinate(point)
    val list = targets.toList()
    // Each candidate's slot is its index in list, which maps the hit back to its target.
    val candidates = list.mapIndexed { i, target ->
        val at = map.pixelForCoordinate(Point.fromLngLat(target.lng, target.lat))
        val heightPx = target.screenPixels(camera.zoom, target.lat)
        MarkerTapGeometry.TapCandidate(
            slot = i,
            anchor = MarkerTapGeometry.ScreenPoint(at.x / density, at.y / density),
            topOffsetPx = MarkerTapGeometry.topOffsetPx(heightPx, camera.pitch),
            radiusPx = MarkerTapGeometry.radiusPx(heightPx),
        )
    }
    val hit = MarkerTapGeometry.nearest(MarkerTapGeometry.ScreenPoint(tap.x / density, tap.y / density), candidates)
    // With density 2, a pixel at (400, 800) is compared at (200, 400); a null hit returns null.
    return hit?.let { list[it.slot] }
}
