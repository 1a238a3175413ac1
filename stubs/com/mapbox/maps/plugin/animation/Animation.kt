// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// Camera animations: the stand-in moves the camera to the target at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long?) {
  class Builder {
    private var duration: Long? = null

    fun duration(duration: Long) = apply { this.duration = duration }

    fun build() = MapAnimationOptions(duration)
  }
}

fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) =
  setCamera(cameraOptions)
