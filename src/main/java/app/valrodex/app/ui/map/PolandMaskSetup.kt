/*
 * Clamps the camera to a fixed longitude and latitude box, with minimum zoom 5 and pitch up to 85.
 * Then, once per style, it adds a grey fill layer at 45% opacity built from cached GeoJSON. Both
 * steps are wrapped so that errors never escape; only the layer step logs a failure.
 */
package app.valrodex.app.ui.map

import android.util.Log
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.fillLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource

/**
 * Ogranicza kamerę do obszaru wokół Polski i raz dokłada do stylu warstwę maski
 * z [PolandMaskCache].
 */
fun polandMaskSetup(view: MapView) {
  runCatching {
      val m = view.mapboxMap
      m.setBounds(
          CameraBoundsOptions.Builder()
              .bounds(
                  CoordinateBounds(
                      Point.fromLngLat(12.0, 47.5),
                      Point.fromLngLat(26.5, 56.5),
                      false,
                  )
              )
              .minZoom(5.0)
              .maxPitch(85.0)
              .build()
      )
  }
  // The existence check makes repeated calls harmless, because nothing is added once the layer is
  // present.
  view.mapboxMap.getStyle { style ->
    if (style.styleLayerExists("valrodex-poland-mask")) return@getStyle
    // Without cached GeoJSON no mask is drawn, but the camera bounds above still apply.
    val geo = PolandMaskCache.json(view.context) ?: return@getStyle
    runCatching {
          style.addSource(geoJsonSource("valrodex-poland-mask") { data(geo) })
          style.addLayer(
              fillLayer("valrodex-poland-mask", "valrodex-poland-mask") {
                fillColor("#8A8A8A")
                fillOpacity(0.45)
                fillAntialias(true)
              }
          )
          // Places the mask in the style's middle slot instead of above every layer.
          style.setStyleLayerProperty("valrodex-poland-mask", "slot", Value.valueOf("middle"))
        }
        .onFailure { Log.e("valrodex", "poland mask failed: ${it.message}") }
  }
}
