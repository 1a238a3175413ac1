// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// The map of one MapView: camera state and its limits, the style, Web Mercator screen
// projection for the view size, and the per-frame parameters for custom layers.
package com.mapbox.maps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

private const val MAX_ZOOM = 22.0
private const val MAX_PITCH = 85.0

/** Vertical field of view of the map camera, in radians. */
private const val FIELD_OF_VIEW = 0.6435011087932844

class MapboxMap internal constructor(private val view: MapView) {
  // Snapshot state, so composables that read the camera follow its moves.
  private var camera by mutableStateOf(
    CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
  )
  private var limits = CameraBoundsOptions.Builder().build()
  private val loadedStyle = Style()
  internal var gestureInProgress = false

  val cameraState: CameraState get() = camera

  /** The style; the stand-in's style is loaded from the start. */
  @get:JvmName("styleOrNull")
  val style: Style? get() = loadedStyle

  fun getStyle(): Style? = loadedStyle

  fun getStyle(onStyleLoaded: (Style) -> Unit) = onStyleLoaded(loadedStyle)

  fun isUserAnimationInProgress(): Boolean = gestureInProgress

  fun triggerRepaint() = view.postInvalidate()

  fun setBounds(options: CameraBoundsOptions) {
    limits = options
    setCamera(CameraOptions.Builder().build())
  }

  fun setCamera(options: CameraOptions) {
    val anchor = options.anchor?.takeIf { options.center == null }
    val anchored = anchor?.let { coordinateForPixel(it) }
    val current = camera
    camera = CameraState(
      center = constrain(options.center ?: current.center),
      padding = options.padding ?: current.padding,
      zoom = (options.zoom ?: current.zoom).coerceIn(limits.minZoom ?: 0.0, MAX_ZOOM),
      bearing = options.bearing ?: current.bearing,
      pitch = (options.pitch ?: current.pitch).coerceIn(0.0, limits.maxPitch ?: MAX_PITCH),
    )
    if (anchor != null && anchored != null) {
      // Shift the center so the coordinate that was under the anchor is under it again.
      val now = pixelForCoordinate(anchored)
      val center = pixelForCoordinate(camera.center)
      val shifted = ScreenCoordinate(center.x + now.x - anchor.x, center.y + now.y - anchor.y)
      camera = camera.copy(center = constrain(coordinateForPixel(shifted)))
    }
    view.postInvalidate()
  }

  /** Moves the camera so the map follows a drag of ([dx], [dy]) pixels. */
  internal fun panBy(dx: Double, dy: Double) {
    val center = pixelForCoordinate(camera.center)
    setCamera(CameraOptions.Builder().center(coordinateForPixel(ScreenCoordinate(center.x - dx, center.y - dy))).build())
  }

  fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
    val c = camera
    val scale = worldScale(c.zoom)
    val dx = (mercatorX(coordinate.longitude()) - mercatorX(c.center.longitude())) * scale
    val dy = (mercatorY(coordinate.latitude()) - mercatorY(c.center.latitude())) * scale
    val b = Math.toRadians(c.bearing)
    val p = Math.toRadians(c.pitch)
    // Turn by the bearing, then tilt: points beyond the center recede with the pitch.
    val gx = dx * cos(b) + dy * sin(b)
    val gy = -dx * sin(b) + dy * cos(b)
    val d = cameraDistance()
    val depth = max(d - gy * sin(p), d * 1e-3)
    return ScreenCoordinate(principalX(c) + gx * d / depth, principalY(c) + gy * cos(p) * d / depth)
  }

  fun coordinateForPixel(pixel: ScreenCoordinate): Point {
    val c = camera
    val px = pixel.x - principalX(c)
    val py = pixel.y - principalY(c)
    val b = Math.toRadians(c.bearing)
    val p = Math.toRadians(c.pitch)
    val d = cameraDistance()
    // Inverse of pixelForCoordinate; a pixel above the horizon maps to a far point.
    val gy = py * d / max(d * cos(p) + py * sin(p), d * 1e-3)
    val gx = px * (d - gy * sin(p)) / d
    val dx = gx * cos(b) - gy * sin(b)
    val dy = gx * sin(b) + gy * cos(b)
    val scale = worldScale(c.zoom)
    return Point.fromLngLat(
      lngOfMercatorX(mercatorX(c.center.longitude()) + dx / scale),
      latOfMercatorY(mercatorY(c.center.latitude()) + dy / scale),
    )
  }

  /**
   * The camera that shows all [coordinates] inside [coordinatesPadding], seen with the bearing and
   * pitch of [camera] (the current ones where it has none). The fit is worked out top-down.
   */
  fun cameraForCoordinates(
    coordinates: List<Point>,
    camera: CameraOptions,
    coordinatesPadding: EdgeInsets?,
    maxZoom: Double?,
    offset: ScreenCoordinate?,
  ): CameraOptions {
    if (coordinates.isEmpty()) return camera
    val bearing = camera.bearing ?: cameraState.bearing
    val b = Math.toRadians(bearing)
    val xs = coordinates.map { mercatorX(it.longitude()) * cos(b) + mercatorY(it.latitude()) * sin(b) }
    val ys = coordinates.map { -mercatorX(it.longitude()) * sin(b) + mercatorY(it.latitude()) * cos(b) }
    val padding = coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
    val availableW = max(viewWidth() - padding.left - padding.right, 1.0)
    val availableH = max(viewHeight() - padding.top - padding.bottom, 1.0)
    val spanW = (xs.max() - xs.min()) * TILE_SIZE * view.pixelRatio
    val spanH = (ys.max() - ys.min()) * TILE_SIZE * view.pixelRatio
    val zoom = min(log2(availableW / spanW), log2(availableH / spanH))
      .coerceAtMost(maxZoom ?: MAX_ZOOM)
    // Center of the box, moved against the offset, turned back from the bearing.
    val scale = worldScale(zoom)
    var cx = (xs.max() + xs.min()) / 2
    var cy = (ys.max() + ys.min()) / 2
    if (offset != null) {
      cx -= offset.x / scale
      cy -= offset.y / scale
    }
    val center = Point.fromLngLat(
      lngOfMercatorX(cx * cos(b) - cy * sin(b)),
      latOfMercatorY(cx * sin(b) + cy * cos(b)),
    )
    return CameraOptions.Builder()
      .center(center)
      .zoom(zoom)
      .bearing(bearing)
      .pitch(camera.pitch ?: cameraState.pitch)
      .padding(padding)
      .build()
  }

  /** Initializes each custom layer host the style holds and renders it with this frame's camera. */
  internal fun renderFrame() {
    val layers = loadedStyle.customLayers()
    if (layers.isEmpty()) return
    val parameters = renderParameters()
    for (layer in layers) {
      val host = layer.host ?: continue
      if (!layer.initialized) {
        layer.initialized = true
        host.initialize()
      }
      host.render(parameters)
    }
  }

  /** The view's surface is gone: the hosts lose their context and initialize again on the next frame. */
  internal fun contextLost() {
    for (layer in loadedStyle.customLayers()) {
      if (!layer.initialized) continue
      layer.initialized = false
      layer.host?.contextLost()
    }
  }

  private fun renderParameters(): CustomLayerRenderParameters {
    val c = camera
    // In world units (one per screen pixel divided by the pixel ratio).
    val width = viewWidth() / view.pixelRatio
    val height = viewHeight() / view.pixelRatio
    val worldSize = TILE_SIZE * 2.0.pow(c.zoom)
    val d = 0.5 * height / tan(FIELD_OF_VIEW / 2)
    val p = Math.toRadians(c.pitch)
    val b = Math.toRadians(c.bearing)
    val center = Projection.project(c.center, 2.0.pow(c.zoom))
    val unitsPerMeter = worldSize / (EARTH_CIRCUMFERENCE_M * cos(Math.toRadians(c.center.latitude())))
    val topHalf = sin(FIELD_OF_VIEW / 2) * d / sin(max(PI / 2 - p - FIELD_OF_VIEW / 2, 0.01))
    val far = (sin(p) * topHalf + d) * 1.01
    val near = d / 50
    val f = 1 / tan(FIELD_OF_VIEW / 2)
    val matrix = listOf(
      // Padding moves the center of perspective off the view's center.
      rowMajor(1.0, 0.0, 0.0, (c.padding.left - c.padding.right) / viewWidth(),
        0.0, 1.0, 0.0, -(c.padding.top - c.padding.bottom) / viewHeight(),
        0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0),
      rowMajor(f * height / width, 0.0, 0.0, 0.0, 0.0, f, 0.0, 0.0,
        0.0, 0.0, (far + near) / (near - far), 2 * far * near / (near - far), 0.0, 0.0, -1.0, 0.0),
      // Screen y grows downwards, clip y upwards.
      rowMajor(1.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0),
      rowMajor(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, -d, 0.0, 0.0, 0.0, 1.0),
      rowMajor(1.0, 0.0, 0.0, 0.0, 0.0, cos(p), -sin(p), 0.0, 0.0, sin(p), cos(p), 0.0, 0.0, 0.0, 0.0, 1.0),
      rowMajor(cos(-b), -sin(-b), 0.0, 0.0, sin(-b), cos(-b), 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0),
      rowMajor(1.0, 0.0, 0.0, -center.x, 0.0, 1.0, 0.0, -center.y, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0),
      rowMajor(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, unitsPerMeter, 0.0, 0.0, 0.0, 0.0, 1.0),
    ).reduce(::multiply)
    return CustomLayerRenderParameters(
      width = width,
      height = height,
      latitude = c.center.latitude(),
      zoom = c.zoom,
      projectionMatrixArray = matrix,
      depthRange = DepthRange(0f, 1f),
      elevationData = null,
    )
  }

  private fun constrain(center: Point): Point {
    val bounds = limits.bounds?.takeUnless { it.infiniteBounds } ?: return center
    return Point.fromLngLat(
      center.longitude().coerceIn(bounds.southwest.longitude(), bounds.northeast.longitude()),
      center.latitude().coerceIn(bounds.southwest.latitude(), bounds.northeast.latitude()),
    )
  }

  /** Screen pixels per unit of Mercator x or y at [zoom]. */
  private fun worldScale(zoom: Double) = TILE_SIZE * 2.0.pow(zoom) * view.pixelRatio

  private fun viewWidth() = max(view.width, 1).toDouble()

  private fun viewHeight() = max(view.height, 1).toDouble()

  private fun cameraDistance() = 0.5 * viewHeight() / tan(FIELD_OF_VIEW / 2)

  private fun principalX(c: CameraState) = viewWidth() / 2 + (c.padding.left - c.padding.right) / 2

  private fun principalY(c: CameraState) = viewHeight() / 2 + (c.padding.top - c.padding.bottom) / 2
}

/** A column-major 4x4 matrix from its entries written row by row. */
private fun rowMajor(vararg m: Double) = DoubleArray(16) { m[(it % 4) * 4 + it / 4] }

private fun multiply(a: DoubleArray, b: DoubleArray) =
  DoubleArray(16) { i -> (0 until 4).sumOf { k -> a[k * 4 + i % 4] * b[(i / 4) * 4 + k] } }
