// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// The gestures plugin: turns the map view's touches into pans (one finger), pinch zoom and tilt
// (two fingers) and clicks, and calls the listeners for each.
package com.mapbox.maps.plugin.gestures

import android.view.MotionEvent
import android.view.ViewConfiguration
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.ShoveGestureDetector
import com.mapbox.android.gestures.StandardScaleGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.log2

val MapView.gestures: GesturesPlugin get() = gesturesPlugin

fun interface OnMapClickListener {
  fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
  fun onMoveBegin(detector: MoveGestureDetector)

  /** Returns true when the listener handled the move, and then the map does not pan. */
  fun onMove(detector: MoveGestureDetector): Boolean

  fun onMoveEnd(detector: MoveGestureDetector)
}

interface OnScaleListener {
  fun onScaleBegin(detector: StandardScaleGestureDetector)

  fun onScale(detector: StandardScaleGestureDetector)

  fun onScaleEnd(detector: StandardScaleGestureDetector)
}

interface OnShoveListener {
  fun onShoveBegin(detector: ShoveGestureDetector)

  fun onShove(detector: ShoveGestureDetector)

  fun onShoveEnd(detector: ShoveGestureDetector)
}

/** Degrees of pitch per pixel that two fingers move up or down together. */
private const val PITCH_PER_PIXEL = 0.1

class GesturesPlugin internal constructor(private val mapView: MapView) {
  private enum class Mode { NONE, PENDING, MOVE, TWO_PENDING, SCALE, SHOVE, DONE }

  internal var settings = GesturesSettings()
  private val moveListeners = CopyOnWriteArrayList<OnMoveListener>()
  private val scaleListeners = CopyOnWriteArrayList<OnScaleListener>()
  private val shoveListeners = CopyOnWriteArrayList<OnShoveListener>()
  private val clickListeners = CopyOnWriteArrayList<OnMapClickListener>()
  private val moveDetector = MoveGestureDetector()
  private val scaleDetector = StandardScaleGestureDetector()
  private val shoveDetector = ShoveGestureDetector()
  private val touchSlop = ViewConfiguration.get(mapView.context).scaledTouchSlop
  private var mode = Mode.NONE
  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var startSpan = 0f
  private var lastSpan = 0f
  private var startMidY = 0f
  private var lastMidY = 0f

  /**
   * Only stored: this stub does nothing on a double tap, a two-finger tap or a tap-then-drag,
   * unlike Mapbox, which zooms the map in, zooms it out and zooms with the drag.
   */
  var doubleTapToZoomInEnabled: Boolean
    get() = settings.doubleTapToZoomInEnabled
    set(value) {
      settings.doubleTapToZoomInEnabled = value
    }

  var doubleTouchToZoomOutEnabled: Boolean
    get() = settings.doubleTouchToZoomOutEnabled
    set(value) {
      settings.doubleTouchToZoomOutEnabled = value
    }

  var quickZoomEnabled: Boolean
    get() = settings.quickZoomEnabled
    set(value) {
      settings.quickZoomEnabled = value
    }

  fun addOnMoveListener(listener: OnMoveListener) {
    moveListeners.add(listener)
  }

  fun removeOnMoveListener(listener: OnMoveListener) {
    moveListeners.remove(listener)
  }

  fun addOnScaleListener(listener: OnScaleListener) {
    scaleListeners.add(listener)
  }

  fun removeOnScaleListener(listener: OnScaleListener) {
    scaleListeners.remove(listener)
  }

  fun addOnShoveListener(listener: OnShoveListener) {
    shoveListeners.add(listener)
  }

  fun removeOnShoveListener(listener: OnShoveListener) {
    shoveListeners.remove(listener)
  }

  fun addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
  }

  fun removeOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.remove(listener)
  }

  internal fun onTouchEvent(event: MotionEvent): Boolean {
    val map = mapView.mapboxMap
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        mode = Mode.PENDING
        downX = event.x
        downY = event.y
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        endGesture()
        mode = if (event.pointerCount == 2) Mode.TWO_PENDING else Mode.DONE
        startSpan = span(event)
        lastSpan = startSpan
        startMidY = midY(event)
        lastMidY = startMidY
      }
      MotionEvent.ACTION_MOVE -> when (mode) {
        Mode.PENDING -> if (settings.scrollEnabled && hypot(event.x - downX, event.y - downY) > touchSlop) {
          mode = Mode.MOVE
          lastX = event.x
          lastY = event.y
          moveListeners.forEach { it.onMoveBegin(moveDetector) }
        }
        Mode.MOVE -> {
          // Every listener sees the move; the map pans unless one of them handled it.
          val handled = moveListeners.map { it.onMove(moveDetector) }.any { it }
          // The map moves by exactly the finger's offset and stops when the finger lifts, unlike
          // Mapbox, which keeps the map gliding after a quick swipe.
          if (!handled) map.panBy((event.x - lastX).toDouble(), (event.y - lastY).toDouble())
          lastX = event.x
          lastY = event.y
        }
        Mode.TWO_PENDING -> if (settings.pinchToZoomEnabled && abs(span(event) - startSpan) > touchSlop) {
          mode = Mode.SCALE
          scaleListeners.forEach { it.onScaleBegin(scaleDetector) }
        } else if (settings.pitchEnabled && abs(midY(event) - startMidY) > touchSlop) {
          mode = Mode.SHOVE
          shoveListeners.forEach { it.onShoveBegin(shoveDetector) }
        }
        Mode.SCALE -> {
          val span = span(event)
          if (lastSpan > 0f && span > 0f) {
            map.setCamera(
              CameraOptions.Builder()
                .zoom(map.cameraState.zoom + log2(span / lastSpan))
                .anchor(ScreenCoordinate(midX(event).toDouble(), midY(event).toDouble()))
                .build()
            )
          }
          lastSpan = span
          scaleListeners.forEach { it.onScale(scaleDetector) }
        }
        Mode.SHOVE -> {
          val midY = midY(event)
          map.setCamera(CameraOptions.Builder().pitch(map.cameraState.pitch - (midY - lastMidY) * PITCH_PER_PIXEL).build())
          lastMidY = midY
          shoveListeners.forEach { it.onShove(shoveDetector) }
        }
        else -> Unit
      }
      MotionEvent.ACTION_POINTER_UP -> {
        endGesture()
        mode = Mode.DONE
      }
      MotionEvent.ACTION_UP -> {
        if (mode == Mode.PENDING) click(event.x, event.y)
        endGesture()
        mode = Mode.NONE
      }
      MotionEvent.ACTION_CANCEL -> {
        endGesture()
        mode = Mode.NONE
      }
    }
    map.gestureInProgress = mode == Mode.MOVE || mode == Mode.SCALE || mode == Mode.SHOVE
    return true
  }

  private fun endGesture() {
    when (mode) {
      Mode.MOVE -> moveListeners.forEach { it.onMoveEnd(moveDetector) }
      Mode.SCALE -> scaleListeners.forEach { it.onScaleEnd(scaleDetector) }
      Mode.SHOVE -> shoveListeners.forEach { it.onShoveEnd(shoveDetector) }
      else -> Unit
    }
  }

  /** Click listeners are called in turn until one of them handles the click. */
  private fun click(x: Float, y: Float) {
    val point = mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(x.toDouble(), y.toDouble()))
    for (listener in clickListeners) if (listener.onMapClick(point)) break
  }

  private fun span(event: MotionEvent) = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

  private fun midX(event: MotionEvent) = (event.getX(0) + event.getX(1)) / 2

  private fun midY(event: MotionEvent) = (event.getY(0) + event.getY(1)) / 2
}
