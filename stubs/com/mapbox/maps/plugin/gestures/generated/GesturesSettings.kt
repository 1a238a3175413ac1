// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.plugin.gestures.generated

/** Which gestures move the map. The stand-in pans, pinch-zooms and tilts; the rest are held. */
data class GesturesSettings(
  var scrollEnabled: Boolean = true,
  var pinchToZoomEnabled: Boolean = true,
  var doubleTapToZoomInEnabled: Boolean = true,
  var doubleTouchToZoomOutEnabled: Boolean = true,
  var quickZoomEnabled: Boolean = true,
  var rotateEnabled: Boolean = true,
  var pitchEnabled: Boolean = true,
  var simultaneousRotateAndPinchToZoomEnabled: Boolean = true,
  var pinchToZoomDecelerationEnabled: Boolean = true,
  var rotateDecelerationEnabled: Boolean = true,
)

fun GesturesSettings(block: GesturesSettings.() -> Unit): GesturesSettings = GesturesSettings().apply(block)
