/*
 * Holds the scaling flag in the shared gesture flags true from scale begin to scale end; the scale
 * steps in between are ignored.
 */
package app.valrodex.app.ui.map

import com.mapbox.android.gestures.StandardScaleGestureDetector
import com.mapbox.maps.plugin.gestures.OnScaleListener

class ScaleGestureListener(
  private val gestures: MapGestureFlags,
) : OnScaleListener {
  override fun onScaleBegin(detector: StandardScaleGestureDetector) {
    gestures.scaling = true
  }

  override fun onScale(detector: StandardScaleGestureDetector) = Unit

  override fun onScaleEnd(detector: StandardScaleGestureDetector) {
    gestures.scaling = false
  }
}
