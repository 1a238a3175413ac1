package app.valrodex.app.ui.map

import androidx.compose.runtime.snapshotFlow
import app.valrodex.app.ui.theme.MapLightClock
import com.mapbox.bindgen.Value
import com.mapbox.maps.MapView
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ustawia lightPreset stylu według środka kamery i zegara światła, a potem czeka
 * na zmianę zegara (najwyżej 60 s) i powtarza.
 */
suspend fun lightPresetLoop(view: MapView, session: MapPuckSession) {
  val zegarSwiatla = snapshotFlow { MapLightClock.epochMs }
  var last: String? = null
  while (true) {
    // Read once so the preset and the wait below use the same instant; otherwise a tick between
    // them could be missed.
    val chwila = MapLightClock.epochMs
    runCatching {
      val center = view.mapboxMap.cameraState.center
      val preset =
          effectiveMapLightPreset(center.latitude(), center.longitude(), chwila)
      // Only a changed preset is pushed; last starts null, so the first pass always applies.
      if (preset != last) {
        view.mapboxMap.getStyle { style ->
          style.setStyleImportConfigProperty("basemap", "lightPreset", Value.valueOf(preset))
        }
        session.lightPreset = preset
        session.pucks?.own?.setLightPreset(preset)
        session.findMarkers?.setLightPreset(preset)
        session.routeMarkers?.setLightPreset(preset)
        last = preset
      }
    }
    // czeka na zmianę zegara, najwyżej 60 s
    withTimeoutOrNull(60_000L) { clockFirstTick(zegarSwiatla, chwila) }
  }
}
