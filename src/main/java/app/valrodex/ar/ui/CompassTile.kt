package app.valrodex.ar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import app.valrodex.ar.R
import app.valrodex.ar.compass.ArCompassMath
import kotlin.math.cos
import kotlin.math.sin

// Compass quadrant. The quadrant is a plain IconTile body; the needle mark
// (CompassNeedle) is a separate composable.
@Composable
fun CompassTile(headingDeg: Double, targetBearingDeg: Double?, description: String) {
    val isDark = isDarkIconTileTheme()
    IconTile(
        contentDescription = description,
        content = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Rotating needle.
            CompassNeedle(headingDeg = headingDeg)

            // Gold target dot at the dial angle of the target bearing.
            // Null/non-finite target bearing or dial angle: draw nothing
            // rather than a wrong-positioned dot.
            Canvas(modifier = Modifier.fillMaxSize()) {
                targetBearingDeg ?: return@Canvas
                if (targetBearingDeg.isNaN() || targetBearingDeg.isInfinite()) return@Canvas
                val dialAngleDeg = ArCompassMath.dialAngleDeg(targetBearingDeg, headingDeg)
                if (dialAngleDeg.isNaN() || dialAngleDeg.isInfinite()) return@Canvas

                val cx = size.width / 2f
                val cy = size.height / 2f
                // The radius is 0.86 of half the shorter side, so the dot stays inside a
                // non-square tile. For example, 200×160 px gives 80 × 0.86 = 68.8 px.
                val dialR = (minOf(size.width, size.height) / 2f) * 0.86f

                // The angle is measured clockwise from the top. x uses sin, and y subtracts cos
                // because screen y grows downward. So 0° lands at (cx, cy − dialR) and 90° at (cx
                // + dialR, cy).
                val angleRad = Math.toRadians(dialAngleDeg)
                val dotPos = Offset(
                    cx + sin(angleRad).toFloat() * dialR,
                    cy - cos(angleRad).toFloat() * dialR
                )

                // Fill + theme ring.
                drawCircle(
                    color = IconTileStyle.TargetGold,
                    radius = IconTileStyle.TargetDotRadius.toPx(),
                    center = dotPos
                )
                // The ring is drawn after the fill so the stroke sits on top of it. Its radius
                // matches the fill, so the stroke straddles the dot's edge.
                drawCircle(
                    color = IconTileStyle.targetRing(isDark),
                    radius = IconTileStyle.TargetDotRadius.toPx(),
                    center = dotPos,
                    style = Stroke(width = IconTileStyle.TargetRingWidth.toPx())
                )
            }
        }
        },
    )
}

/**
 * The rotating compass needle — two stacked icon layers: the base layer
 * (tinted with [IconTileStyle.colors] `needleNorth`) is drawn under the
 * second layer (tinted with `needleSouth`).
 */
@Composable
fun CompassNeedle(headingDeg: Double = 0.0, modifier: Modifier = Modifier) {
    val colors = IconTileStyle.colors(isDarkIconTileTheme())
    // Rotating by the negated heading turns the glyph against the device's heading, so at heading
    // 90 it is rotated −90°.
    Box(
        modifier = modifier
            .size(IconTileStyle.GlyphSize)
            .rotate(-headingDeg.toFloat()),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_tile_compass_north),
            contentDescription = null,
            modifier = Modifier.size(IconTileStyle.GlyphSize),
            tint = colors.needleNorth
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_tile_compass_south),
            contentDescription = null,
            modifier = Modifier.size(IconTileStyle.GlyphSize),
            tint = colors.needleSouth
        )
    }
}
