// Stand-in for the Mapbox Maps SDK's style extension (a renderer, not served by the registry);
// it draws nothing. A style source built with the DSL, and adding it to a style.
package com.mapbox.maps.extension.style.sources

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style

abstract class Source(val sourceId: String) {
  internal abstract val type: String
  internal val properties = linkedMapOf<String, Value>()
}

/** Adds [source] to the style; throws when a source with its id is already there. */
fun Style.addSource(source: Source) {
  val result = addStyleSource(source.sourceId, source.properties + ("type" to Value(source.type)))
  check(!result.isError) { result.error.toString() }
}
