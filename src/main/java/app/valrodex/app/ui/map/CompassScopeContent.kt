/*
 * Places the map's compass ornament at the top-end corner, inset by the chrome's safe top and end
 * through IconTileStyle.stackPadding, and fills it with CompassNorthContent, which reports taps to
 * the shared MapPuckSession.
 */
package app.valrodex.app.ui.map

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.valrodex.ar.ui.IconTileStyle
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope

@Composable
internal fun MapCompassScope.CompassScopeContent(
  chrome: MapChromeInsets,
  session: MapPuckSession,
) {
  Compass(
    modifier =
      Modifier.padding(
        IconTileStyle.stackPadding(chrome.safeTop, chrome.safeEnd),
      ),
    PaddingValues(0.dp),
    alignment = Alignment.TopEnd,
    false,
    false,
  ) {
    CompassNorthContent(session)
  }
}
