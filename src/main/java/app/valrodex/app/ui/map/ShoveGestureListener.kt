/*
 * Holds the tilting flag in the shared gesture flags true from shove begin to shove end; the shove
 * steps in between do nothing.
 */
package app.valrodex.app.ui.map

import com.mapbox.android.gestures.ShoveGestureDetector
import com.mapbox.maps.plugin.gestures.OnShoveListener

class ShoveGestureListener(
  private val gestures: MapGestureFlags,
) : OnShoveListener {
  override fun onShoveBegin(detector: ShoveGestureDetector) {
    gestures.tilting = true
  }

  override fun onShove(detector: ShoveGestureDetector) = Unit

  override fun onShoveEnd(detector: ShoveGestureDetector) {
    gestures.tilting = false
  }
}
