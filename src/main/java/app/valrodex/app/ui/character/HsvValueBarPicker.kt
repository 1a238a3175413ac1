/*
 * Turns vertical pointer drags into a value from 0 to 1 and reports the press and each move
 * through onPick, consuming them; when the tracked pointer lifts or disappears it waits for a new
 * press.
 */
package app.valrodex.app.ui.character

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.pickHsvValue(onPick: (Float) -> Unit) {
    var down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    reportHsvValue(onPick, down.position.y)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id }

        if (change == null || !change.pressed) {
            down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            reportHsvValue(onPick, down.position.y)
        } else {
            reportHsvValue(onPick, change.position.y)
            change.consume()
        }
    }
}

private fun AwaitPointerEventScope.reportHsvValue(
    onPick: (Float) -> Unit,
    y: Float,
) {
    // The top edge gives 1 and the bottom gives 0, so y 25 on a height of 100 gives 0.75; points
    // outside the bounds clamp to 0 or 1.
    onPick((1f - y / size.height).coerceIn(0f, 1f))
}
