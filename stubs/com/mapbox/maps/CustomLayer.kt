// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// Custom layers: the host the app implements, and the per-frame parameters the map hands it.
package com.mapbox.maps

import com.mapbox.geojson.Point

/** Code that draws one style layer itself. The map view initializes it before its first render. */
interface CustomLayerHost {
  fun initialize()

  fun render(parameters: CustomLayerRenderParameters)

  fun contextLost()

  fun deinitialize()
}

/**
 * One frame's camera for a custom layer. [projectionMatrixArray] is column-major and maps world
 * coordinates (x, y in units of a 512 * 2^zoom world, z in meters) to clip space; [width] and
 * [height] are the view size in those units.
 */
class CustomLayerRenderParameters internal constructor(
  val width: Double,
  val height: Double,
  val latitude: Double,
  val zoom: Double,
  val projectionMatrixArray: DoubleArray,
  val depthRange: DepthRange,
  val elevationData: ElevationData?,
)

class DepthRange(val min: Float, val max: Float)

/** Terrain heights; the stand-in has no terrain, so the map hands none. */
interface ElevationData {
  fun getElevation(coordinate: Point): Double?
}
