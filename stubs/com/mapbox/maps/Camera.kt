// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// Camera values: options to move the camera, the camera state, insets, screen points and bounds.
package com.mapbox.maps

import com.mapbox.geojson.Point

/** Camera fields to change; a null field keeps the current value. */
class CameraOptions private constructor(
  val center: Point?,
  val padding: EdgeInsets?,
  val anchor: ScreenCoordinate?,
  val zoom: Double?,
  val bearing: Double?,
  val pitch: Double?,
) {
  class Builder {
    private var center: Point? = null
    private var padding: EdgeInsets? = null
    private var anchor: ScreenCoordinate? = null
    private var zoom: Double? = null
    private var bearing: Double? = null
    private var pitch: Double? = null

    fun center(center: Point?) = apply { this.center = center }

    fun padding(padding: EdgeInsets?) = apply { this.padding = padding }

    /** The screen point that stays fixed while zoom, bearing or pitch change. */
    fun anchor(anchor: ScreenCoordinate?) = apply { this.anchor = anchor }

    fun zoom(zoom: Double?) = apply { this.zoom = zoom }

    fun bearing(bearing: Double?) = apply { this.bearing = bearing }

    fun pitch(pitch: Double?) = apply { this.pitch = pitch }

    fun build() = CameraOptions(center, padding, anchor, zoom, bearing, pitch)
  }
}

data class CameraState(
  val center: Point,
  val padding: EdgeInsets,
  val zoom: Double,
  val bearing: Double,
  val pitch: Double,
)

/** Insets in screen pixels. */
data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

/** A point on the map view, in screen pixels from its top-left corner. */
data class ScreenCoordinate(val x: Double, val y: Double)

class CoordinateBounds(val southwest: Point, val northeast: Point, val infiniteBounds: Boolean)

/** Limits for the camera: the area its center stays in, the least zoom and the most pitch. */
class CameraBoundsOptions private constructor(
  val bounds: CoordinateBounds?,
  val minZoom: Double?,
  val maxPitch: Double?,
) {
  class Builder {
    private var bounds: CoordinateBounds? = null
    private var minZoom: Double? = null
    private var maxPitch: Double? = null

    fun bounds(bounds: CoordinateBounds?) = apply { this.bounds = bounds }

    fun minZoom(minZoom: Double?) = apply { this.minZoom = minZoom }

    fun maxPitch(maxPitch: Double?) = apply { this.maxPitch = maxPitch }

    fun build() = CameraBoundsOptions(bounds, minZoom, maxPitch)
  }
}
