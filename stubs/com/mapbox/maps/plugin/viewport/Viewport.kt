// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.MapView

val MapView.viewport: ViewportPlugin get() = viewportPlugin

class ViewportPlugin internal constructor() {
  /**
   * Stops any viewport transition. Camera moves in the stand-in are immediate, so there is never a
   * transition in progress to stop.
   */
  fun idle() = Unit
}
