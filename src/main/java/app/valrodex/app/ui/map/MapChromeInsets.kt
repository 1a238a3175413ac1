package app.valrodex.app.ui.map

import android.view.View
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.ranges.coerceAtLeast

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

/**
 * Live window insets for the floating map controls. Reads the system-bar and display-cutout insets
 * (not IME) and converts px to dp via the current density, so the floating gaps track the actual
 * bars and follow live inset changes instead of being hard-coded dp guesses.
 */
@Composable
internal fun rememberMapChromeInsets(): MapChromeInsets {
    val view = LocalView.current
    val density = LocalDensity.current
    // Larger floating-control ring on tablets; sw600dp only applies to resource files, so
    // gate at runtime. Phones stay on the compact gap.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val tabletExtra = if (isTablet) 8.dp else 0.dp
    // Before the first inset dispatch, the minimum floors stand in for the bars, so the controls
    // never start flush against the edges.
    var insets by remember { mutableStateOf(MapChromeInsets(top = MinTopGap + FloatingGap + tabletExtra, bottom = MinBottomGap + FloatingGap + tabletExtra, start = FloatingGap + tabletExtra, end = FloatingGap + tabletExtra, safeTop = 0.dp, safeEnd = 0.dp, safeStart = 0.dp)) }

    // The insets listener is installed on the parent of the compose view, or on the root view
    // when there is no parent view.
    val root = view.parent as? View ?: view.rootView

    // Re-installs the listener whenever the root view, density or tablet extra changes, so the dp
    // values never use a stale density.
    DisposableEffect(root, density, tabletExtra) {
        val listener = androidx.core.view.OnApplyWindowInsetsListener { _, insets_ ->
            applyInsets(density = density, tabletExtra = tabletExtra, state = { insets = it }, insets_ = insets_)
            // Returned unconsumed, so child views still receive the same insets.
            insets_
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, listener)
        // Request a dispatch now (don't rely solely on an inset *change* event) so the initial
        // insets are captured right away.
        ViewCompat.requestApplyInsets(root)
        // rootWindowInsets is null until the view is attached. When it is present, applying it
        // directly fills the gaps before the requested dispatch arrives.
        root.rootWindowInsets?.let { applyInsets(density, tabletExtra, { insets = it }, WindowInsetsCompat.toWindowInsetsCompat(it, root)) }
        // A view holds only one such listener, so clearing it also removes anything else set on
        // the root.
        onDispose { ViewCompat.setOnApplyWindowInsetsListener(root, null) }
    }
    return insets
}

/**
 * Raw [WindowInsetsCompat] → dp gaps. Uses [WindowInsetsCompat.getInsetsIgnoringVisibility] so
 * the bars are reported even when transiently hidden, keeping the floating controls clear of them
 * regardless of visibility.
 */
private fun applyInsets(
    density: Density,
    tabletExtra: Dp,
    state: (MapChromeInsets) -> Unit,
    insets_: WindowInsetsCompat,
) {
    // Each side takes the larger of the system-bar and cutout inset.
    val bars = insets_.getInsetsIgnoringVisibility(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    // For example, 63px at density 2.625 is 24dp, so top is 24 + 12 = 36dp, or 44dp on a
    // tablet. The floors keep the raw values, with no minimum and no gap added.
    val top = with(density) { bars.top.toDp() }
    val bottom = with(density) { bars.bottom.toDp() }
    val left = with(density) { bars.left.toDp() }
    val right = with(density) { bars.right.toDp() }
    state(
        MapChromeInsets(
            top = top.coerceAtLeast(MinTopGap) + FloatingGap + tabletExtra,
            bottom = bottom.coerceAtLeast(MinBottomGap) + FloatingGap + tabletExtra,
            start = left + FloatingGap + tabletExtra,
            end = right + FloatingGap + tabletExtra,
            safeTop = top,
            safeEnd = right,
            safeStart = left,
        ),
    )
}

// Air between a system bar and the floating controls.
private val FloatingGap = 12.dp
// Smallest top inset assumed, even when the reported one is smaller.
private val MinTopGap = 24.dp
// Smallest bottom inset assumed, even when the reported one is smaller.
private val MinBottomGap = 16.dp
