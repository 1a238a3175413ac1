package app.valrodex.ar.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable

/**
 * Window insets for the AR HUD layer: the system bars, sized whether or not
 * they are currently visible, united with the display cutout.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun arHudInsets(): WindowInsets =
    WindowInsets.systemBarsIgnoringVisibility.union(WindowInsets.displayCutout)
