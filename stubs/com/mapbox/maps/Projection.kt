// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// Web Mercator: lng/lat to world coordinates of a 512-unit tile scaled by 2^zoom, and back.
package com.mapbox.maps

import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

internal const val TILE_SIZE = 512.0
internal const val MAX_MERCATOR_LAT = 85.051128779806604
internal const val EARTH_CIRCUMFERENCE_M = 2.0 * PI * 6378137.0

/** Mercator x in 0..1 (west to east). */
internal fun mercatorX(lng: Double): Double = (lng + 180.0) / 360.0

/** Mercator y in 0..1 (north to south). */
internal fun mercatorY(lat: Double): Double {
  val phi = Math.toRadians(lat.coerceIn(-MAX_MERCATOR_LAT, MAX_MERCATOR_LAT))
  return (1.0 - ln(tan(PI / 4.0 + phi / 2.0)) / PI) / 2.0
}

internal fun lngOfMercatorX(x: Double): Double = x * 360.0 - 180.0

internal fun latOfMercatorY(y: Double): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y))))

class MercatorCoordinate(val x: Double, val y: Double)

object Projection {
  /** World coordinates of [point] for a world [zoomScale] tiles of 512 units wide. */
  @JvmStatic
  fun project(point: Point, zoomScale: Double): MercatorCoordinate =
    MercatorCoordinate(
      mercatorX(point.longitude()) * TILE_SIZE * zoomScale,
      mercatorY(point.latitude()) * TILE_SIZE * zoomScale,
    )
}
