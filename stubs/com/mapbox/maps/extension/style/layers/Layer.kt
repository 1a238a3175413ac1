// Stand-in for the Mapbox Maps SDK's style extension (a renderer, not served by the registry);
// it draws nothing. A style layer built with the DSL, and adding it to a style.
package com.mapbox.maps.extension.style.layers

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style

abstract class Layer(val layerId: String, val sourceId: String) {
  internal abstract val type: String
  internal val properties = linkedMapOf<String, Value>()

  internal fun set(name: String, value: Any) {
    properties[name] = Value(value)
  }
}

/** Adds [layer] on top of the style; throws when a layer with its id is already there. */
fun Style.addLayer(layer: Layer) {
  val properties = layer.properties + mapOf("type" to Value(layer.type), "source" to Value(layer.sourceId))
  val result = addStyleLayer(layer.layerId, properties, null)
  check(!result.isError) { result.error.toString() }
}
