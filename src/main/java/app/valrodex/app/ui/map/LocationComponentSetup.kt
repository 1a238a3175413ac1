package app.valrodex.app.ui.map

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.locationcomponent.location

/**
 * Komponent lokalizacji z podanym (ukrytym) puckiem; pierścień dokładności tylko
 * w trybie nawigacji przy włączonej lokalizacji.
 */
fun setupLocationComponent(
    m: MapView,
    locationEnabled: Boolean,
    hiddenPuck: LocationPuck2D,
    navigationMode: Boolean,
) {
  m.location.let {
    it.updateSettings {
      enabled = locationEnabled
      puckBearingEnabled = true
      // Bearing follows the direction of travel, not the compass.
      puckBearing = PuckBearing.COURSE
      this.locationPuck = hiddenPuck
      // The ring needs both flags, so it stays off with location disabled even in navigation mode.
      this.showAccuracyRing = navigationMode && locationEnabled
    }
  }
}
