package app.valrodex.ar.proximity

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Poświata przy krawędzi ekranu w stronę celu: rozmyta mgiełka i jaśniejszy rdzeń wysunięty dalej
 * za krawędź ([ArGlowMath.geometry]); jasność z [level], czytana przy rysowaniu.
 */
@Composable
fun ArProximityFlash(
    level: () -> Float,
    angleDeg: Double?,
    color: Color,
    modifier: Modifier = Modifier,
    elevationDeg: Double? = null,
) {
    Canvas(modifier = modifier) {
        val l = level().coerceIn(0f, 1f)
        // Without a target angle the geometry puts the glow at the bottom edge.
        if (l <= 0f) return@Canvas
        val g = ArGlowMath.geometry(angleDeg, size.width, size.height, elevationDeg)
        val hazeCenter = Offset(g.hazeCenterX, g.hazeCenterY)
        val haze = ArGlowMath.hazeDepthPx(g)
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = ArGlowMath.HAZE_PEAK_ALPHA * l),
                ArGlowMath.HAZE_MID_FRACTION to color.copy(alpha = ArGlowMath.HAZE_PEAK_ALPHA * l / 2f),
                1f to Color.Transparent,
                center = hazeCenter,
                radius = haze,
            ),
            radius = haze,
            center = hazeCenter,
        )
        val coreCenter = Offset(g.coreCenterX, g.coreCenterY)
        val core = ArGlowMath.coreDepthPx(g)
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = ArGlowMath.CORE_PEAK_ALPHA * l),
                1f to Color.Transparent,
                center = coreCenter,
                radius = core,
            ),
            radius = core,
            center = coreCenter,
        )
    }
}
