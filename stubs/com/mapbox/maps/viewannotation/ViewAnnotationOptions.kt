// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.viewannotation

import com.mapbox.geojson.Point

class ViewAnnotationOptions internal constructor(val geometry: Point) {
  class Builder {
    private var geometry: Point? = null

    fun geometry(geometry: Point) = apply { this.geometry = geometry }

    fun build() = ViewAnnotationOptions(checkNotNull(geometry) { "A view annotation needs a geometry" })
  }
}

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
  ViewAnnotationOptions.Builder().apply(block).build()
