// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing.
package com.mapbox.maps.extension.compose.ornaments.scalebar

import androidx.compose.foundation.layout.BoxScope

class MapScaleBarScope internal constructor(private val boxScope: BoxScope)
