package app.valrodex.app.ui.map.puck3d

import android.util.Log

import app.valrodex.puck3d.MarkerRepaintTick

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapView

/**
 * Maintains a single custom Style layer hosted by [RouteMarkersLayerHost].
 * The layer is added with a default [LayerPosition] and placed in the `top`
 * slot of the style.
 *
 * Map-only. No Compose, no lifecycle binding beyond the [MapView].
 *
 * Call sequence from a consumer:
 *
 *   val layer = RouteMarkersLayer(mapView)
 *   layer.install()                              // once, when style is loaded
 *   layer.updateMarkers(markers)                 // each time new markers arrive
 *   layer.updateVisibility(true or false)        // to show or hide the markers
 *   layer.detach()                               // when the layer is no longer needed
 */
class RouteMarkersLayer(
    private val mapView: MapView,
    private val layerId: String = DEFAULT_LAYER_ID,
    /**
     * Optional repaint gate. When supplied, every repaint requested by the
     * host goes through it. When null, falls back to a direct `mapView.post`
     * triggerRepaint.
     */
    private val repaintTick: MarkerRepaintTick? = null,
) {
    private val host = RouteMarkersLayerHost()
    private var visible: Boolean = true
    private var lastMarkers: List<RouteMarkersLayerHost.Marker> = emptyList()

    /**
     * Register the custom layer once the style is available. An existing
     * layer with the same id is removed first, so repeated calls are safe.
     */
    fun install() {
        // Host state is pushed before the style callback, so a reinstalled layer starts with the
        // cached visibility and markers rather than the host's own defaults.
        host.updateVisibility(visible)
        host.updateMarkers(lastMarkers)
        host.repaintCallback = repaintRunnable()
        mapView.mapboxMap.getStyle { style ->
            if (style.styleLayerExists(layerId)) {
                style.removeStyleLayer(layerId)
            }
            // With no above, below or index given, the layer goes to the default position; the
            // `top` slot set below decides where it draws.
            val result = style.addStyleCustomLayer(layerId, host, LayerPosition(null, null, null))
            if (result.isError) {
                Log.e(TAG, "addStyleCustomLayer failed: ${result.error}")
                // Slot and repaint are skipped on failure because no layer with this id was added.
                return@getStyle
            }
            // Set after adding, since the property is applied to the layer that now exists under
            // this id.
            style.setStyleLayerProperty(layerId, "slot", Value.valueOf("top"))
            mapView.mapboxMap.triggerRepaint()
        }
    }

    private fun repaintRunnable(): Runnable {
        val gate = repaintTick
        return Runnable {
            if (gate == null) {
                // The repaint is posted to the view's message queue rather than run inline inside
                // the host's callback.
                mapView.post { mapView.mapboxMap.triggerRepaint() }
            } else {
                // The gate decides whether and when the posted repaint runs.
                gate.request { mapView.post { mapView.mapboxMap.triggerRepaint() } }
            }
        }
    }

    /**
     * Push a new marker set. Cached in [lastMarkers] so a subsequent
     * [install] re-applies them after a style reload.
     */
    fun updateMarkers(markers: List<RouteMarkersLayerHost.Marker>) {
        // Cached before pushing, so a later install re-applies this set.
        lastMarkers = markers
        host.updateMarkers(markers)
        mapView.mapboxMap.triggerRepaint()
    }

    fun updateVisibility(value: Boolean) {
        // Cached so install restores it; detach does not change it, so a reinstall keeps the
        // previous visibility.
        visible = value
        host.updateVisibility(value)
        mapView.mapboxMap.triggerRepaint()
    }

    /**
     * Forward a Style light-preset name to the layer host.
     */
    fun setLightPreset(name: String) {
        host.setLightPreset(name)
    }

    /**
     * Hide the markers and unregister the layer from the style, if any.
     * Pairs with [install].
     */
    fun detach() {
        host.updateVisibility(false)
        // Null while no style is loaded; then there is no layer to remove.
        val style = mapView.mapboxMap.style
        if (style != null && style.styleLayerExists(layerId)) {
            style.removeStyleLayer(layerId)
        }
        mapView.mapboxMap.triggerRepaint()
    }

    companion object {
        const val TAG = "RouteMarkersLayer"
        const val DEFAULT_LAYER_ID = "valrodex-route-markers"
    }
}
