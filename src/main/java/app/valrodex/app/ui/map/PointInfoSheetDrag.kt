/*
 * Runs the sheet's drag handling once per gesture. awaitEachGesture waits for a new press, hands
 * it to pointInfoSheetGesture, then waits until all pointers lift before starting the next round.
 * The mutable states and the settle animatable are shared across gestures, so what one gesture
 * writes, the next one reads.
 */
package app.valrodex.app.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Drag-жест шита: перетаскивание между якорями и закрытие ниже порога. */
@Suppress("LongParameterList")
private suspend fun PointerInputScope.pointInfoSheetDrag(
    touchSlop: Float,
    maxHalfPx: Float,
    dragging: MutableState<Boolean>,
    panelHeight: MutableFloatState,
    dismissBelowPx: Float,
    scope: CoroutineScope,
    peekPx: Float,
    halfPx: Float,
    onAnchorChange: (RoutePanelAnchor) -> Unit,
    settle: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    measuredContentPx: MutableFloatState,
    anchor: RoutePanelAnchor,
) {
    // Loops for every gesture until the pointer-input coroutine is cancelled.
    awaitEachGesture {
        // Arguments are forwarded in declaration order, so keep both lists aligned when adding a
        // parameter.
        pointInfoSheetGesture(
            touchSlop,
            maxHalfPx,
            dragging,
            panelHeight,
            dismissBelowPx,
            scope,
            peekPx,
            halfPx,
            onAnchorChange,
            settle,
            onDismiss,
            measuredContentPx,
            anchor,
        )
    }
}
