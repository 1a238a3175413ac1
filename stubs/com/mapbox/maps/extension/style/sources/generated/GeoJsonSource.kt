// Stand-in for the Mapbox Maps SDK's style extension (a renderer, not served by the registry);
// it draws nothing.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource(sourceId: String) : Source(sourceId) {
  override val type = "geojson"

  /** The GeoJSON text of the source. */
  fun data(data: String) {
    properties["data"] = Value.valueOf(data)
  }
}

fun geoJsonSource(id: String, block: GeoJsonSource.() -> Unit): GeoJsonSource = GeoJsonSource(id).apply(block)
