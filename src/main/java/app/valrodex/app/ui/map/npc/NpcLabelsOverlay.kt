/*
 * Draws every label in the shared NpcLabelsState as a rounded chip at its own pixel position
 * inside one Box, and reports a tap on a chip by that label's code. Because labels is read during
 * composition, assigning a new list to the state recomposes the overlay.
 */
package app.valrodex.app.ui.map.npc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Плаваючі рядки над пучками з [NpcLabelsState], кожен у своїй позиції в пікселях.
 * Тап по рядку передає `code` пучка в [onLabelClick].
 */
@Composable
fun NpcLabelsOverlay(
    state: NpcLabelsState,
    onLabelClick: (code: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val draws = state.labels
    // With no labels nothing is emitted, not even the outer Box.
    if (draws.isEmpty()) return
    // Pixel positions become dp through the current density; e.g. leftPx 300 at density 2 gives
    // 150 dp.
    val density = LocalDensity.current
    Box(modifier = modifier) {
        draws.forEach { draw ->
            val leftDp = with(density) { draw.leftPx.toFloat().toDp() }
            val topDp = with(density) { draw.topPx.toFloat().toDp() }
            // Clip comes before background and clickable, so the fill and the tap area keep the
            // rounded corners; padding comes last, so it is tappable too.
            Box(
                Modifier
                    .offset(x = leftDp, y = topDp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                    .clickable { onLabelClick(draw.code) }
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            ) {
                BasicText(
                    text = draw.text,
                    style = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}
