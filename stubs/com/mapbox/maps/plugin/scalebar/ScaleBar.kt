// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

val MapView.scalebar: ScaleBarPlugin get() = scaleBarPlugin

class ScaleBarSettings internal constructor() {
  var enabled: Boolean = true
}

class ScaleBarPlugin internal constructor() {
  private val settings = ScaleBarSettings()

  fun updateSettings(block: ScaleBarSettings.() -> Unit) = settings.block()
}
