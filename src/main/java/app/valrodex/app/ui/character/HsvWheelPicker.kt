/*
 * Maps pointer positions on a round picker to a hue and a saturation and reports the press and
 * each drag move through onPick, consuming them. Hue comes from the angle around the center, and
 * saturation from the distance relative to half the width. When the tracked pointer lifts or
 * disappears, it waits for a fresh press.
 */
package app.valrodex.app.ui.character

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.atan2
import kotlin.math.hypot

private suspend fun AwaitPointerEventScope.pickHsvWheel(onPick: (Float, Float) -> Unit) {
    var down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // The wheel geometry is taken when the pointer goes down and kept for the gesture.
    var radius = size.width / 2f
    var centerX = size.width / 2f
    var centerY = size.height / 2f
    reportHsvWheel(onPick, centerX, centerY, radius, down.position.x, down.position.y)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id }

        if (change == null || !change.pressed) {
            down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            radius = size.width / 2f
            centerX = size.width / 2f
            centerY = size.height / 2f
            reportHsvWheel(onPick, centerX, centerY, radius, down.position.x, down.position.y)
        } else {
            reportHsvWheel(onPick, centerX, centerY, radius, change.position.x, change.position.y)
            change.consume()
        }
    }
}

private fun reportHsvWheel(
    onPick: (Float, Float) -> Unit,
    centerX: Float,
    centerY: Float,
    radius: Float,
    x: Float,
    y: Float,
) {
    val dx = x - centerX
    val dy = y - centerY
    // atan2 gives -180..180 with 0 pointing right. Adding 180 and wrapping maps that to 0..360, so
    // a point straight right of center gives 180 and straight left gives 0.
    val hue = ((Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 180f) % 360f + 360f) % 360f
    // The distance is clamped, so touches past the rim report full saturation.
    val sat = (hypot(dx.toDouble(), dy.toDouble()).toFloat() / radius).coerceIn(0f, 1f)
    // The angle in 0..360 is scaled down to 0..240.
    onPick(hue / 1.5f, sat)
}
