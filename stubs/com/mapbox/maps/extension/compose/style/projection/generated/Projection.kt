// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing. The map projection named by a style.
package com.mapbox.maps.extension.compose.style.projection.generated

class Projection private constructor(val name: String) {
  companion object {
    @JvmField val MERCATOR = Projection("mercator")
  }
}
