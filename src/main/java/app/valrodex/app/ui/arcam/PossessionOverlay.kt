/*
 * Draws a black veil plus an edge vignette over the Globe to AR hand-off, both scaled by the veil
 * value that PossessionTimeline.frame computes from the caller's progress.
 */
package app.valrodex.app.ui.arcam

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The darkening veil and edge vignette drawn over the Globe → AR hand-off.
 */
const val VIGNETTE_ALPHA = 0.45f

/**
 * Veil is scaled against VEIL_MAX: veil 0.14 gives 0.45 × 0.5 = 0.225, and any veil at or above
 * 0.28 caps at 0.45.
 */
fun vignetteAlphaFor(veil: Float): Float =
    VIGNETTE_ALPHA * (veil / PossessionTimeline.VEIL_MAX).coerceIn(0f, 1f)

fun DrawScope.drawTransitionLight(veil: Float) {
    // Skips the full-screen fill while the veil is effectively invisible.
    if (veil > 0.001f) {
        drawRect(color = Color.Black.copy(alpha = veil.coerceIn(0f, 1f)))
    }
    // Same ratio as vignetteAlphaFor, so the vignette peaks when the veil reaches VEIL_MAX.
    val strength = (veil / PossessionTimeline.VEIL_MAX).coerceIn(0f, 1f)
    if (strength > 0.01f) {
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color.Transparent, Color.Black.copy(alpha = VIGNETTE_ALPHA * strength)),
                center = Offset(size.width / 2f, size.height / 2f),
                radius = maxOf(size.width, size.height) * 0.55f,
            ),
        )
    }
}

@Composable
fun PossessionOverlay(progress: () -> Float, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize()) {
        // Progress is read inside the draw block.
        drawTransitionLight(PossessionTimeline.frame(progress()).veil)
    }
}
