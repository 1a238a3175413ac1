package app.valrodex.app.ui.common

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

/** Pads the top by the status bar inset, at least `minTop`, plus `topOffset`.
 *  `minTop` is a safety net for devices that report a smaller inset value. */
@Composable
fun Modifier.safeStatusBarPadding(minTop: Dp = 28.dp, topOffset: Dp = 8.dp): Modifier {
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // With a 24dp inset, max(24, 28) + 8 gives 36dp. With a 40dp inset, 40 + 8 gives 48dp.
    return padding(top = max(statusBarTop, minTop) + topOffset)
}
