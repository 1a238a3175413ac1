// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing of its own: the compass shows only the content it is given.
package com.mapbox.maps.extension.compose.ornaments.compass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.mapbox.maps.MapView

class MapCompassScope internal constructor(private val boxScope: BoxScope, private val mapView: MapView) {
  /**
   * Places [content] at [alignment]; it is hidden while the map faces north when
   * [fadeWhenFacingNorth], and turns with the map when [rotateWithMap].
   */
  @Composable
  fun Compass(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(4.dp),
    alignment: Alignment = Alignment.TopEnd,
    fadeWhenFacingNorth: Boolean = true,
    rotateWithMap: Boolean = true,
    content: @Composable () -> Unit = {},
  ) {
    val bearing = mapView.mapboxMap.cameraState.bearing
    if (fadeWhenFacingNorth && bearing % 360.0 == 0.0) return
    with(boxScope) {
      Box(
        modifier
          .align(alignment)
          .padding(contentPadding)
          .then(if (rotateWithMap) Modifier.rotate(-bearing.toFloat()) else Modifier)
      ) { content() }
    }
  }
}
