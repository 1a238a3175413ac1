// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

val MapView.compass: CompassPlugin get() = compassPlugin

class CompassSettings internal constructor() {
  var enabled: Boolean = true
}

class CompassPlugin internal constructor() {
  private val settings = CompassSettings()

  fun updateSettings(block: CompassSettings.() -> Unit) = settings.block()
}
