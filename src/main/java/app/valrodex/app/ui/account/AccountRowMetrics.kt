package app.valrodex.app.ui.account

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Paddings of an account row. A highlighted row is an inset card whose content starts where a
 * plain row's does (12 + 8 = 20dp), so icons line up with the 60dp divider inset.
 */
object AccountRowMetrics {
    val highlightCornerRadius: Dp = 16.dp

    fun outerHorizontalPadding(isHighlighted: Boolean): Dp = if (isHighlighted) 12.dp else 0.dp

    fun outerVerticalPadding(isHighlighted: Boolean): Dp = if (isHighlighted) 6.dp else 0.dp

    fun contentHorizontalPadding(isHighlighted: Boolean): Dp = if (isHighlighted) 8.dp else 20.dp

    fun contentVerticalPadding(isHighlighted: Boolean): Dp = if (isHighlighted) 12.dp else 14.dp
}
