/*
 * Draws a compass dial on a Compose Canvas whose ring and top caret stay fixed, while ticks, dots,
 * direction labels and an optional target marker are placed at angles that
 * ArCompassMath.dialAngleDeg derives from each bearing and the current heading. Label text is
 * measured once per text measurer and cached as layouts, so the draw block only positions them.
 * The accessibility description comes from ArCompassMath.hudLine and is recomputed only when the
 * heading or target changes. Layers are painted in a fixed order (background, ring, ticks, labels,
 * caret, target), so later ones cover earlier ones.
 */
package app.valrodex.ar.compass

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Minimál AR-HUD kompasz: statikus gyűrű, felül rögzített fejirány-jel, a fő égtájak feliratai,
 * a többi irányban halvány pont, és opcionálisan a cél iránya.
 */
@Composable
fun ArCompass(
    headingDeg: Double,
    modifier: Modifier = Modifier,
    captureTargetDeg: Double? = null,
) {
    // Normalized once so the semantics key and every drawn angle use the same value; a NaN result
    // is caught inside the Canvas.
    val heading = ArCompassMath.normalizeDeg(headingDeg)
    val measurer = rememberTextMeasurer()
    val pointLabelStyle = remember {
        TextStyle(color = Color(0xE6FFFFFF), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
    val northLabelStyle = remember {
        TextStyle(color = Color(0xE6FF6E6E), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
    // Minden felirat szövege elmérve, a draw-on kívül.
    val labels = remember(measurer) {
        // The "N" label gets the reddish style; every other label uses the white style.
        ArCompassMath.POINTS_8.associateWith { label ->
            measurer.measure(
                AnnotatedString(label),
                style = if (label == "N") northLabelStyle else pointLabelStyle,
            )
        }
    }
    // Keyed on the normalized heading, so raw headings that normalize to the same angle do not
    // rebuild the text.
    val sem = remember(heading, captureTargetDeg) {
        ArCompassMath.hudLine(heading, captureTargetDeg)
    }

    Canvas(
        modifier = modifier.semantics { contentDescription = "Kompas: $sem" },
    ) {
        // A NaN heading skips all drawing, including the ring, but the semantics description is
        // still set.
        if (heading.isNaN()) return@Canvas
        val style = ArCompassStyle
        // For example, a 200×160 px canvas with an 8 px inset gives 80 − 8 = 72 px; the background
        // circle adds the inset back and reaches the edge.
        val radius = (size.minDimension / 2f) - style.RING_INSET.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)

        // 1) Halvány sötét háttérkör és a gyűrű.
        drawCircle(
            color = Color.Black.copy(alpha = 0.12f),
            radius = radius + style.RING_INSET.toPx(),
            center = center,
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.3f),
            radius = radius,
            center = center,
            style = Stroke(width = style.RING_STROKE.toPx()),
        )

        // 2) A fő égtájakon vonás, a többi irányban halvány pont.
        for (tick in ArCompassMath.tickBearings()) {
            val tickBearing = tick.toDouble()
            val angle = ArCompassMath.dialAngleDeg(tickBearing, heading)
            if (angle.isInfinite() || angle.isNaN()) continue
            // Only bearings divisible by 90 get a major tick; all others get a dot at 0.9 of the
            // radius.
            if (tickBearing % 90.0 == 0.0) {
                drawTick(center, radius, angle, major = true)
            } else {
                drawDot(
                    polar(center, radius * 0.9f, angle),
                    style.SKEW_DOT_RADIUS.toPx(),
                    Color.White.copy(alpha = 0.35f),
                )
            }
        }
        // 3) Feliratok a nyolc irány közül csak a fő égtájakra.
        for ((i, label) in ArCompassMath.POINTS_8.withIndex()) {
            // The label at index i is placed at bearing i × 45, so only even indices land on
            // multiples of 90°.
            if (i % 2 == 1) continue // ferde irányok: felirat nélkül
            val layout = labels[label] ?: continue
            val angle = ArCompassMath.dialAngleDeg(i * 45.0, heading)
            if (angle.isInfinite() || angle.isNaN()) continue
            // At 0.60 of the radius, labels sit inside the major ticks, which span 0.78 to 0.92.
            val labelPos = polar(center, radius = radius * 0.60f, angleDeg = angle)
            drawCentered(layout, labelPos)
        }

        // 4) Rögzített fejirány-jel felül.
        drawCaret(center, radius)

        // 5) Cél jelölése, ha véges érték.
        val target = captureTargetDeg?.takeIf { it.isFinite() && !it.isNaN() }
        if (target != null) {
            val angle = ArCompassMath.dialAngleDeg(target, heading)
            if (angle.isFinite() && !angle.isNaN()) {
                val targetPosition = polar(center, radius * 0.9f, angle)
                // The translucent glow is drawn first, and the solid dot is drawn over it at the
                // same point.
                drawCircle(
                    color = style.TARGET.copy(alpha = 0.28f),
                    radius = style.TARGET_GLOW.toPx(),
                    center = targetPosition,
                )
                drawCircle(
                    color = style.TARGET,
                    radius = style.TARGET_RADIUS.toPx(),
                    center = targetPosition,
                )
            }
        }
    }
}

// Pont a középponttól adott távolságra; 0° felfelé, az óramutató járása szerint.
private fun polar(center: Offset, radius: Float, angleDeg: Double): Offset {
    // Screen y grows downward, hence the minus on cos: 90° gives (cx + r, cy) and 180° gives (cx,
    // cy + r).
    val rad = Math.toRadians(angleDeg)
    return Offset(
        x = center.x + radius * sin(rad).toFloat(),
        y = center.y - radius * cos(rad).toFloat(),
    )
}

private fun DrawScope.drawDot(center: Offset, radius: Float, color: Color) {
    drawCircle(color = color, radius = radius, center = center)
}

private fun DrawScope.drawTick(center: Offset, radius: Float, angleDeg: Double, major: Boolean) {
    val outer = polar(center, radius * 0.92f, angleDeg)
    // Major ticks run from 0.78 to 0.92 of the radius and minor ticks from 0.86; this file passes
    // only major = true.
    val inner = polar(center, radius * if (major) 0.78f else 0.86f, angleDeg)
    drawLine(
        color = Color.White.copy(alpha = if (major) 0.45f else 0.20f),
        start = inner,
        end = outer,
        strokeWidth = ArCompassStyle.TICK_STROKE.toPx(),
    )
}

private fun DrawScope.drawCaret(center: Offset, radius: Float) {
    val style = ArCompassStyle
    val half = style.CARET_HALF_WIDTH.toPx()
    val path = Path().apply {
        // The tip sits at 0.80 of the radius and points toward the center; the base lies at 0.99,
        // just inside the ring, and spans twice the half width.
        moveTo(center.x, center.y - radius * 0.80f)
        lineTo(center.x - half, center.y - radius * 0.99f)
        lineTo(center.x + half, center.y - radius * 0.99f)
        close()
    }
    drawPath(path = path, color = Color.White.copy(alpha = 0.75f))
}

private fun DrawScope.drawCentered(layout: TextLayoutResult, center: Offset) {
    // Shifting topLeft by half the measured size centers the text box on the given point.
    drawText(
        textLayoutResult = layout,
        topLeft = Offset(
            x = center.x - (layout.size.width / 2f),
            y = center.y - (layout.size.height / 2f),
        ),
    )
}
