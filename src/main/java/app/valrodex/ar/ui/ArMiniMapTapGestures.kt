/*
 * Loops over pointer gestures and treats each press followed by a release as a candidate tap on
 * the mini-map.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.arMiniMapTapGestures(
  warstwaAktywna: State<Boolean>,
  obsluzTap: (Offset) -> Unit,
  following: MutableState<Boolean>,
): Unit {
  awaitEachGesture {
    // With requireUnconsumed = false, a press is still seen even when another pointer handler has
    // already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    // Returns null when the gesture is cancelled, so cancelled presses never reach obsluzTap.
    val up = waitForUpOrCancellation()
    // A completed tap on the active layer stops following and is handed on
    if (up != null && warstwaAktywna.value) {
      // warstwaAktywna is read at release time, and following is cleared before the callback runs,
      // so obsluzTap already sees following as false.
      following.value = false
      obsluzTap(up.position)
    }
  }
}
