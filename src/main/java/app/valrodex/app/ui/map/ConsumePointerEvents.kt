/*
 * Runs an endless pointer loop that marks any pointer change still unclaimed as consumed.
 */
package app.valrodex.app.ui.map

import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Поглощает каждое ещё не поглощённое изменение указателя
 * на проходе `PointerEventPass.Final`.
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        // The loop never returns by itself and ends only when the coroutine running this pointer
        // input is cancelled.
        while (true) {
            // Waiting on the Final pass lets handlers on the Initial and Main passes see and
            // consume each change first.
            val event = awaitPointerEvent(
                PointerEventPass.Final
            )
            for (change in event.changes) {
                if (!change.isConsumed) change.consume()
            }
        }
    }
}
