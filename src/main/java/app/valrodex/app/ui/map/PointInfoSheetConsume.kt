/*
 * For as long as pointer input runs, marks as consumed any pointer change that is still unconsumed
 * in the final pass.
 */
package app.valrodex.app.ui.map

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            event.changes.forEach { change ->
                if (!change.isConsumed) change.consume()
            }
        }
    }
}
