/*
 * A touch listener that hands every event, with its reference cells, map view, reset Runnable and
 * puck session, to runOnTouch, and returns that result as Android's consumed flag.
 */
package app.valrodex.app.ui.map

import android.view.MotionEvent
import android.view.View
import com.mapbox.maps.MapView
import kotlin.jvm.internal.Ref

class GestureTouchListener(
  private val timeRef: Ref.LongRef,
  private val scaleRef: Ref.FloatRef,
  private val xRef: Ref.FloatRef,
  private val yRef: Ref.FloatRef,
  private val flagRef: Ref.BooleanRef,
  private val mapView: MapView,
  private val resetRunnable: Runnable,
  private val session: MapPuckSession,
) : View.OnTouchListener {
  override fun onTouch(v: View?, event: MotionEvent): Boolean =
      runOnTouch(timeRef, scaleRef, xRef, yRef, flagRef, mapView, resetRunnable, session, v, event)
}
