package app.valrodex.app.ui.character

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

// This file shows part of the file-level members of CharacterCreatorScreen: the hue wheel and
// value bar pickers, and a hex-to-HSV conversion.
// Members used here that are declared elsewhere in the file:
//   private fun hexToRgbInts(hex: String): IntArray

/** Hex → HSV (hue 0..360, sat/val 0..1). */
private fun hexToHsv(hex: String): FloatArray {
    val rgb = hexToRgbInts(hex) // [r,g,b] 0..255
    val r = rgb[0] / 255f
    val g = rgb[1] / 255f
    val b = rgb[2] / 255f
    val pMax = max(r, max(g, b))
    val d = pMax - kotlin.math.min(r, kotlin.math.min(g, b))
    var h = 0f
    // Greys have d == 0 and keep hue 0 instead of dividing by zero.
    if (d != 0f) {
        // This matches on equality, so when channels tie for the maximum, r wins over g, and g
        // wins over b.
        h = when (pMax) {
            // Kotlin's % keeps the sign of the dividend, so adding 6 and taking % 6 again keeps
            // the sector in 0..6. For example, r=1, g=0, b=0.5 gives d=1 and -0.5 → 5.5 → 330°.
            r -> (((g - b) / d) % 6f + 6f) % 6f * 60f
            g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
    }
    // Black has pMax == 0, so saturation is forced to 0 to avoid dividing by zero.
    val s = if (pMax == 0f) 0f else d / pMax
    return floatArrayOf(h, s, pMax)
}

/**
 * Radial hue/saturation wheel (angle = hue, radius = saturation), value fixed at
 * current v. Drawn with a sweep + radial gradient plus a darkening overlay for v.
 */
@Composable
private fun HsvWheel(
    hue: Float,
    saturation: Float,
    value: Float,
    modifier: Modifier = Modifier,
    onPick: (hue: Float, saturation: Float) -> Unit,
) {
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: continue
                    if (change.pressed) {
                        // Consuming the change keeps enclosing gestures from also handling the
                        // drag.
                        change.consume()
                        // This uses the shorter side, matching the drawn wheel's radius.
                        val radius = minOf(size.width, size.height) / 2f
                        val dx = (change.position.x - size.width / 2f)
                        val dy = (change.position.y - size.height / 2f)
                        // inverse of the indicator's angle = hue * 1.5 - 180
                        val h = (((Math.toDegrees(atan2(dy, dx).toDouble()) + 360.0 + 180.0) % 360.0) / 1.5).toFloat()
                        // Touches past the rim, such as in the corners of a non-square area, clamp
                        // to full saturation.
                        val s = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
                        onPick(h, s)
                    }
                }
            }
        },
    ) {
        val radius = size.minDimension / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        // hue sweep around the wheel
        val sweep = Brush.sweepGradient(
            colors = (0..36).map { Color.hsv((it * 10f + 180f) % 360f / 1.5f, 1f, 1f) },
            center = center,
        )
        drawCircle(brush = sweep, radius = radius, center = center)
        // saturation: white at center fading to transparent at the edge
        val radial = Brush.radialGradient(
            colors = listOf(Color.White, Color.White.copy(alpha = 0f)),
            center = center,
            radius = radius,
        )
        // The white centre fades out toward the rim, giving saturation 0 at the middle and 1 at
        // the edge.
        drawCircle(brush = radial, radius = radius, center = center)
        // value darkening overlay (brightness < 1)
        if (value < 1f) {
            // Value 0.25 gives a 75%-opaque black layer.
            drawCircle(color = Color.Black.copy(alpha = 1f - value), radius = radius, center = center)
        }
        // selection indicator
        val ang = Math.toRadians((hue * 1.5f - 180f).toDouble()) // sweep's 180° offset
        val ix = center.x + (Math.cos(ang) * radius * saturation).toFloat()
        val iy = center.y + (Math.sin(ang) * radius * saturation).toFloat()
        // A dark halo under the white ring keeps the marker visible on both light and dark
        // colours.
        drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 8.dp.toPx(), center = Offset(ix, iy))
        drawCircle(color = Color.White, radius = 8.dp.toPx(), center = Offset(ix, iy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3.dp.toPx()))
    }
}

/** Vertical brightness (value) bar at the current hue/saturation. */
@Composable
private fun HsvValueBar(
    hue: Float,
    saturation: Float,
    value: Float,
    modifier: Modifier = Modifier,
    onPick: (value: Float) -> Unit,
) {
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: continue
                    if (change.pressed) {
                        change.consume()
                        // The top of the bar is value 1 and the bottom is 0, matching the gradient
                        // drawn below.
                        onPick((1f - change.position.y / size.height).coerceIn(0f, 1f))
                    }
                }
            }
        },
    ) {
        val base = Color.hsv(hue, saturation, 1f)
        drawRect(brush = Brush.verticalGradient(listOf(base, Color.Black)), size = size)
        val iy = (1f - value) * size.height
        drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 7.dp.toPx(), center = Offset(size.width / 2f, iy))
        drawCircle(color = Color.White, radius = 7.dp.toPx(), center = Offset(size.width / 2f, iy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3.dp.toPx()))
    }
}
