// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing of its own. A view annotation composes its content centered on the screen
// point of its geometry, and follows the camera.
package com.mapbox.maps.extension.compose.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.currentMapView
import com.mapbox.maps.viewannotation.ViewAnnotationOptions
import kotlin.math.roundToInt

@Composable
@MapboxMapComposable
fun ViewAnnotation(options: ViewAnnotationOptions, content: @Composable () -> Unit) {
  val map = currentMapView().mapboxMap
  Box(
    Modifier.layout { measurable, constraints ->
      val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
      // Spans the map, so the content is placed (and takes touches) within its bounds.
      val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
      val height = if (constraints.hasBoundedHeight) constraints.maxHeight else placeable.height
      layout(width, height) {
        // Read while placing, so a camera move places the content again.
        val at = map.pixelForCoordinate(options.geometry)
        placeable.place(at.x.roundToInt() - placeable.width / 2, at.y.roundToInt() - placeable.height / 2)
      }
    }
  ) { content() }
}
