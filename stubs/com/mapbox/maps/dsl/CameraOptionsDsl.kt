// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps.dsl

import com.mapbox.maps.CameraOptions

fun cameraOptions(block: CameraOptions.Builder.() -> Unit): CameraOptions =
  CameraOptions.Builder().apply(block).build()
