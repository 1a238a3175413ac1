// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing. A polyline annotation is added to the map view while it is composed.
package com.mapbox.maps.extension.compose.annotation.generated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.currentMapView

class PolylineAnnotationState internal constructor() {
  var points: List<Point> = emptyList()
    internal set
  var lineColor: Color = Color.Black
  var lineWidth: Double = 1.0
  var lineOpacity: Double = 1.0
}

@Composable
@MapboxMapComposable
fun PolylineAnnotation(points: List<Point>, init: PolylineAnnotationState.() -> Unit = {}) {
  val mapView = currentMapView()
  val annotation = remember { PolylineAnnotationState() }
  SideEffect {
    annotation.points = points
    annotation.init()
  }
  DisposableEffect(mapView, annotation) {
    mapView.annotations += annotation
    onDispose { mapView.annotations -= annotation }
  }
}
