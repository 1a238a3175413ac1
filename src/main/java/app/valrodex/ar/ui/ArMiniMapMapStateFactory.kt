/*
 * Returns a new, empty MapState each time it is invoked.
 */
package app.valrodex.ar.ui

import com.mapbox.maps.extension.compose.MapState

internal class ArMiniMapMapStateFactory : () -> MapState {
    override fun invoke(): MapState = MapState()
}
