package app.valrodex.app.ui.arcam

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Draws the release light veil over the whole area, its strength taken from
 * [ReleaseLight.veilAt] for the current progress.
 */
@Composable
fun ReleaseOverlay(
    progress: () -> Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Progress is read inside the draw block, so a change redraws without recomposing.
        val a = ReleaseLight.veilAt(progress())
        // Skips drawing once the veil is effectively gone, including the final 0.
        if (a <= 0.001f) return@Canvas
        drawTransitionLight(a)
    }
}
