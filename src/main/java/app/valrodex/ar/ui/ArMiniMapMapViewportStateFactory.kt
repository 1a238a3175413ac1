/*
 * Each call creates a new MapViewportState and runs the stored initializer on it before returning
 * it.
 */
package app.valrodex.ar.ui

import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState

internal class ArMiniMapMapViewportStateFactory(
    private val initializer: MapViewportState.() -> Unit,
) : () -> MapViewportState {
    override fun invoke(): MapViewportState = MapViewportState().apply(initializer)
}
