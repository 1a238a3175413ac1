package app.valrodex.ar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Geometria plakietek jakości AR.
 */
object ArQualityChipStyle {
    val Corner = 10.dp

    val EdgeGap = IconTileStyle.VisualEdgeInset

    val IconSize = 16.dp

    val PanelHeight = 28.dp

    /** Padding tak dobrany, by ikona była idealnie wyśrodkowana. */
    val PanelPadding = (PanelHeight - IconSize) / 2

    val PanelPaddingH = 10.dp

    /**
     * The gap between icons matches the vertical padding: (28 − 16) / 2 = 6 dp.
     */
    val IconGap = PanelPadding

    /** Wysokość stosu plakietek. */
    val StackHeight = PanelHeight

    /** Przesunięcie plakietki debug: pod stosem plakietek, z odstępem 8 dp. */
    val DebugOffset = EdgeGap + StackHeight + 8.dp

    @Composable
    fun surface(): Color = IconTileStyle.colors(isDarkIconTileTheme()).circle

    /** Szerokość panelu dla [count] ikon. */
    fun panelWidth(count: Int): Dp =
        PanelPaddingH * 2 + IconSize * count + IconGap * (count - 1).coerceAtLeast(0)
}
