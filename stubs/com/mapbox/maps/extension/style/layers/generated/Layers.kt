// Stand-in for the Mapbox Maps SDK's style extension (a renderer, not served by the registry);
// it draws nothing. Fill and circle layers with the properties the app sets.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
  override val type = "fill"

  fun fillColor(color: String) = set("fill-color", color)

  fun fillOpacity(opacity: Double) = set("fill-opacity", opacity)

  fun fillAntialias(antialias: Boolean) = set("fill-antialias", antialias)
}

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
  override val type = "circle"

  fun circleColor(color: String) = set("circle-color", color)

  fun circleRadius(radius: Double) = set("circle-radius", radius)

  fun circleBlur(blur: Double) = set("circle-blur", blur)

  fun circleOpacity(opacity: Double) = set("circle-opacity", opacity)

  fun circleStrokeColor(color: String) = set("circle-stroke-color", color)

  fun circleStrokeWidth(width: Double) = set("circle-stroke-width", width)

  fun filter(filter: Expression) = set("filter", filter)
}

fun fillLayer(layerId: String, sourceId: String, block: FillLayer.() -> Unit): FillLayer =
  FillLayer(layerId, sourceId).apply(block)

fun circleLayer(layerId: String, sourceId: String, block: CircleLayer.() -> Unit): CircleLayer =
  CircleLayer(layerId, sourceId).apply(block)
