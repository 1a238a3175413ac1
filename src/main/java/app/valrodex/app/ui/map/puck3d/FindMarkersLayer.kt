/*
 * Keeps the latest markers, clusters and visibility so that install can replay them onto the host
 * before the layer is added. It also gives the host a callback that requests repaints by posting
 * to the map view.
 */
package app.valrodex.app.ui.map.puck3d

import android.util.Log

import app.valrodex.app.ui.map.FindCluster
import app.valrodex.puck3d.MarkerRepaintTick

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapView

/**
 * Installs a [FindMarkersLayerHost] as a custom style layer in the "top" slot.
 * Marker and cluster updates are passed to the host, followed by a single
 * `triggerRepaint()`.
 */
class FindMarkersLayer(
  private val mapView: MapView,
  private val layerId: String = DEFAULT_LAYER_ID,
  private val repaintTick: MarkerRepaintTick? = null,
) {
  companion object {
    const val TAG = "FindMarkersLayer"
    const val DEFAULT_LAYER_ID = "valrodex-find-markers"
  }

  private val host = FindMarkersLayerHost()
  private var visible = true
  private var lastMarkers: List<FindMarkersLayerHost.Marker> = emptyList()
  private var lastClusters: List<FindCluster> = emptyList()

  fun install() {
    host.updateVisibility(visible)
    host.updateMarkers(lastMarkers)
    host.updateClusters(lastClusters)
    host.repaintCallback = repaintRunnable()

    // A layer that already has this id is removed first, so a repeated install replaces it. If
    // adding fails, the error is logged and the slot and repaint are skipped.
    mapView.mapboxMap.getStyle { style ->
      if (style.styleLayerExists(layerId)) style.removeStyleLayer(layerId)
      val result = style.addStyleCustomLayer(
        layerId,
        host,
        LayerPosition(null, null, null),
      )
      if (result.isError) {
        Log.e(TAG, "addStyleCustomLayer failed: ${result.error}")
        return@getStyle
      }
      style.setStyleLayerProperty(layerId, "slot", Value.valueOf("top"))
      mapView.mapboxMap.triggerRepaint()
    }
  }

  fun updateMarkers(markers: List<FindMarkersLayerHost.Marker>) {
    lastMarkers = markers
    host.updateMarkers(markers)
    mapView.mapboxMap.triggerRepaint()
  }

  /**
   * Klastry szpilek do wspólnej warstwy (innego kształtu) — identyczny
   * przepływ jak updateMarkers.
   */
  fun updateClusters(clusters: List<FindCluster>) {
    lastClusters = clusters
    host.updateClusters(clusters)
    mapView.mapboxMap.triggerRepaint()
  }

  /**
   * The callback always posts triggerRepaint to the map view; when there is a repaintTick, the
   * post is handed to tick.request instead of being made directly.
   */
  private fun repaintRunnable(): Runnable {
    val tick = repaintTick
    return Runnable {
      if (tick == null) {
        mapView.post { mapView.mapboxMap.triggerRepaint() }
      } else {
        tick.request { mapView.post { mapView.mapboxMap.triggerRepaint() } }
      }
    }
  }

  fun updateVisibility(value: Boolean) {
    visible = value
    host.updateVisibility(value)
    mapView.mapboxMap.triggerRepaint()
  }

  /**
   * Forwards the preset without triggering a repaint.
   */
  fun setLightPreset(name: String) {
    host.setLightPreset(name)
  }

  /**
   * Hides the host before removing the layer, and leaves the style alone if it is not loaded or
   * lacks this layer. The stored markers and clusters are kept for a later install.
   */
  fun detach() {
    host.updateVisibility(false)
    val style = mapView.mapboxMap.style
    if (style != null && style.styleLayerExists(layerId)) {
      style.removeStyleLayer(layerId)
    }
    mapView.mapboxMap.triggerRepaint()
  }
}
