/*
 * A Runnable that passes its reference cells and the map view to runResetGesture on each run; it
 * holds the cells themselves, so any values written into them before it fires are the ones read.
 */
package app.valrodex.app.ui.map

import com.mapbox.maps.MapView
import kotlin.jvm.internal.Ref

class GestureResetRunnable(
  private val timeRef: Ref.LongRef,
  private val scaleRef: Ref.FloatRef,
  private val flagRef: Ref.BooleanRef,
  private val mapView: MapView,
  private val xRef: Ref.FloatRef,
  private val yRef: Ref.FloatRef,
  private val pointRef: Ref.ObjectRef<*>,
) : Runnable {
  override fun run() = runResetGesture(timeRef, scaleRef, flagRef, mapView, xRef, yRef, pointRef)
}
