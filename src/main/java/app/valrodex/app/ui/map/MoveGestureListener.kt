/*
 * Marks panning in the shared gesture flags from move start to move end and notifies the session
 * at each move start; onMove returns false, so the map still pans.
 */
package app.valrodex.app.ui.map

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.plugin.gestures.OnMoveListener

class MoveGestureListener(
  private val gestures: MapGestureFlags,
  private val session: MapPuckSession,
) : OnMoveListener {
  override fun onMoveBegin(detector: MoveGestureDetector) {
    gestures.panning = true
    session.onUserMoved()
  }

  override fun onMove(detector: MoveGestureDetector) = false

  override fun onMoveEnd(detector: MoveGestureDetector) {
    gestures.panning = false
  }
}
