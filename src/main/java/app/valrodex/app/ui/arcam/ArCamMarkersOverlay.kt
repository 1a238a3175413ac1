/*
 * Draws the scene's target polygons over the camera view, sized to this canvas. On each draw, the
 * current rotation and the canvas size go into an ArCamScene.Camera, and ArCamScene.frame turns
 * them into screen-space polygons. Each polygon is filled with its own hex colour and then given a
 * thin dark outline.
 */
package app.valrodex.app.ui.arcam

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun ArCamMarkersOverlay(
    targets: List<ArCamScene.Target>,
    rotation: State<FloatArray?>,
    verticalFovDeg: Double,
    modifier: Modifier = Modifier,
    cameraHeight: Double = ArCamScene.EYE_HEIGHT_M,
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Nothing is drawn until there are targets and a rotation reading; a null rotation skips
        // the frame rather than drawing with a guessed pose.
        if (targets.isEmpty()) return@Canvas
        val rot = rotation.value ?: return@Canvas
        val cam = ArCamScene.Camera(
            verticalFovDeg = verticalFovDeg,
            widthPx = size.width,
            heightPx = size.height,
            eyeHeightM = cameraHeight,
        )
        // Reading rotation.value inside the draw lambda means a new rotation redraws the canvas
        // without recomposing the caller.
        val frame = ArCamScene.frame(
            camera = cam,
            rotation = rot,
            targets = targets,
        )
        if (frame.polys.isEmpty()) return@Canvas
        val outline = Stroke(width = 1.6f, join = StrokeJoin.Round)
        for (poly in frame.polys) {
            // Polygons with fewer than three points enclose no area, so they are skipped instead
            // of closed into a degenerate path.
            if (poly.pts.size < 3) continue
            val path = Path()
            poly.pts.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            drawPath(path = path, color = Color(AndroidColor.parseColor(poly.hex)))
            // The outline reuses the same path after the fill, so it sits on top; 0x66000000 is
            // black at partial alpha in ARGB form.
            drawPath(path = path, color = Color(0x66000000), style = outline)
        }
    }
}
