// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing: the logo is an empty placed box.
package com.mapbox.maps.extension.compose.ornaments.logo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MapLogoScope internal constructor(private val boxScope: BoxScope) {
  @Composable
  fun Logo(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(4.dp),
    alignment: Alignment = Alignment.BottomStart,
  ) {
    with(boxScope) { Box(modifier.align(alignment).padding(contentPadding)) }
  }
}
