// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing. The viewport state moves the camera of the map it is attached to; moves asked
// for before that are applied when it attaches.
package com.mapbox.maps.extension.compose.animation.viewport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapView

class MapViewportState {
  private var mapView by mutableStateOf<MapView?>(null)
  private val pending = mutableListOf<CameraOptions>()

  /** The attached map's camera, or null while no map is attached. */
  val cameraState: CameraState? get() = mapView?.mapboxMap?.cameraState

  fun setCameraOptions(block: CameraOptions.Builder.() -> Unit) = move(CameraOptions.Builder().apply(block).build())

  fun flyTo(cameraOptions: CameraOptions) = move(cameraOptions)

  fun easeTo(cameraOptions: CameraOptions) = move(cameraOptions)

  internal fun attach(view: MapView) {
    mapView = view
    pending.forEach(view.mapboxMap::setCamera)
    pending.clear()
  }

  internal fun detach(view: MapView) {
    if (mapView === view) mapView = null
  }

  private fun move(options: CameraOptions) {
    val view = mapView
    if (view != null) view.mapboxMap.setCamera(options) else pending.add(options)
  }
}

@Composable
fun rememberMapViewportState(init: MapViewportState.() -> Unit = {}): MapViewportState =
  remember { MapViewportState().apply(init) }
