package app.valrodex.app.ui.map

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/**
 * Wcięcia chromu mapy wraz z bezpiecznymi wcięciami systemowymi.
 */
internal data class MapChromeInsets(
    val top: Dp,
    val bottom: Dp,
    val start: Dp,
    val end: Dp,
    val safeTop: Dp,
    val safeEnd: Dp,
    val safeStart: Dp,
) {
    /** Krawędzie `start`/`top`/`end`/`bottom` jako [PaddingValues]. */
    fun asPaddingValues(): PaddingValues = PaddingValues(
        start = start,
        top = top,
        end = end,
        bottom = bottom,
    )
}
