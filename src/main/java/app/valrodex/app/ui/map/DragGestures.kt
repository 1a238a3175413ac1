/*
 * Feeds route panel dragging one gesture at a time, passing every threshold, shared state and
 * callback unchanged to handleDragGesture. Because dragging, panelHeight and measuredContentPx are
 * mutable states owned by the caller, any writes made during a gesture are seen by the composable
 * that holds them. The anchor, by contrast, is a plain value fixed for the life of this call.
 */
package app.valrodex.app.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Обработчик жестов перетаскивания панели маршрута: каждый жест
 * обрабатывается отдельно через [handleDragGesture].
 */
internal suspend fun PointerInputScope.dragGestures(
    touchSlop: Float,
    halfPx: Float,
    maxHalfPx: Float,
    dragging: androidx.compose.runtime.MutableState<Boolean>,
    panelHeight: androidx.compose.runtime.MutableFloatState,
    dismissBelowPx: Float,
    scope: kotlinx.coroutines.CoroutineScope,
    peekPx: Float,
    onAnchorChange: (RoutePanelAnchor) -> Unit,
    settle: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    measuredContentPx: androidx.compose.runtime.MutableFloatState,
    anchor: RoutePanelAnchor
) {
    // awaitEachGesture restarts the block after all pointers lift, so each gesture begins fresh,
    // and it repeats until the pointer input coroutine is cancelled.
    awaitEachGesture {
        handleDragGesture(
            touchSlop = touchSlop,
            halfPx = halfPx,
            maxHalfPx = maxHalfPx,
            dragging = dragging,
            panelHeight = panelHeight,
            dismissBelowPx = dismissBelowPx,
            scope = scope,
            peekPx = peekPx,
            onAnchorChange = onAnchorChange,
            settle = settle,
            onDismiss = onDismiss,
            measuredContentPx = measuredContentPx,
            anchor = anchor
        )
    }
}
