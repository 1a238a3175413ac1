/*
 * Renders MapboxStandardStyle from a StandardStyleState supplied by the caller, so this wrapper
 * creates no state of its own.
 */
package app.valrodex.ar.ui

import androidx.compose.runtime.Composable
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.extension.compose.style.standard.StandardStyleState

private class ArMiniMapStandardStyleContent(
  private val standardStyleState: StandardStyleState,
) {
  @Composable
  operator fun invoke() {
    MapboxStandardStyle(standardStyleState = standardStyleState)
  }
}
