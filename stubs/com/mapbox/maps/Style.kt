// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// The style holds sources, layers (custom layer hosts among them) and import configs; the map
// view renders its custom layers.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import java.util.Locale

/** Where a new layer goes: above or below a named layer, at an index, or else on top. */
class LayerPosition(val above: String?, val below: String?, val at: Int?)

class Style internal constructor() {
  internal class StyleLayer(
    val id: String,
    val properties: MutableMap<String, Value>,
    val host: CustomLayerHost?,
  ) {
    var initialized = false
  }

  private val layers = mutableListOf<StyleLayer>()
  private val sources = linkedMapOf<String, MutableMap<String, Value>>()
  private val importConfigs = mutableMapOf<String, MutableMap<String, Value>>()
  internal var projectionName: String? = null
  internal var labelLocale: Locale? = null

  fun styleLayerExists(layerId: String): Boolean = layers.any { it.id == layerId }

  fun styleSourceExists(sourceId: String): Boolean = sourceId in sources

  fun removeStyleLayer(layerId: String): Expected<String, Unit> {
    val layer = layers.firstOrNull { it.id == layerId } ?: return missing("Layer", layerId)
    layers.remove(layer)
    if (layer.initialized) {
      layer.initialized = false
      layer.host?.deinitialize()
    }
    return Expected.success(Unit)
  }

  fun addStyleCustomLayer(
    layerId: String,
    layerHost: CustomLayerHost,
    layerPosition: LayerPosition?,
  ): Expected<String, Unit> =
    addLayerEntry(StyleLayer(layerId, mutableMapOf("type" to Value("custom")), layerHost), layerPosition)

  fun setStyleLayerProperty(layerId: String, property: String, value: Value): Expected<String, Unit> {
    val layer = layers.firstOrNull { it.id == layerId } ?: return missing("Layer", layerId)
    // Any property name and value is stored here without checks, while the SDK returns an error
    // for a property that the layer's type does not have.
    layer.properties[property] = value
    return Expected.success(Unit)
  }

  fun setStyleSourceProperty(sourceId: String, property: String, value: Value): Expected<String, Unit> {
    val source = sources[sourceId] ?: return missing("Source", sourceId)
    source[property] = value
    return Expected.success(Unit)
  }

  fun setStyleImportConfigProperty(importId: String, config: String, value: Value): Expected<String, Unit> {
    importConfigs.getOrPut(importId) { mutableMapOf() }[config] = value
    return Expected.success(Unit)
  }

  internal fun addStyleSource(sourceId: String, properties: Map<String, Value>): Expected<String, Unit> {
    if (styleSourceExists(sourceId)) return Expected.failure("Source $sourceId already exists")
    sources[sourceId] = properties.toMutableMap()
    return Expected.success(Unit)
  }

  internal fun addStyleLayer(
    layerId: String,
    properties: Map<String, Value>,
    layerPosition: LayerPosition?,
  ): Expected<String, Unit> = addLayerEntry(StyleLayer(layerId, properties.toMutableMap(), null), layerPosition)

  internal fun customLayers(): List<StyleLayer> = layers.filter { it.host != null }

  private fun addLayerEntry(layer: StyleLayer, position: LayerPosition?): Expected<String, Unit> {
    if (styleLayerExists(layer.id)) return Expected.failure("Layer ${layer.id} already exists")
    val index = when {
      position?.above != null -> indexOfLayer(position.above)?.plus(1)
      position?.below != null -> indexOfLayer(position.below)
      position?.at != null -> position.at.coerceIn(0, layers.size)
      else -> layers.size
    } ?: return missing("Layer", position?.above ?: position?.below ?: "")
    layers.add(index, layer)
    return Expected.success(Unit)
  }

  private fun indexOfLayer(layerId: String): Int? = layers.indexOfFirst { it.id == layerId }.takeIf { it >= 0 }

  private fun missing(kind: String, id: String): Expected<String, Unit> =
    Expected.failure("$kind $id is not in the style")
}
