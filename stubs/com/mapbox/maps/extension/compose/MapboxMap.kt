// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing. MapboxMap hosts a MapView through AndroidView and composes its style, its
// content (map effects, annotations) and its ornaments over it.
package com.mapbox.maps.extension.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.ornaments.attribution.MapAttributionScope
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.logo.MapLogoScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import kotlinx.coroutines.CoroutineScope

/** Marks composables that belong inside a [MapboxMap]. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class MapboxMapComposable

/** Receiver of a [MapboxMap]'s content. */
class MapboxMapScope internal constructor()

class ComposeMapInitOptions(val pixelRatio: Float, val textureView: Boolean = false)

class GesturesState internal constructor() {
  var gesturesSettings: GesturesSettings by mutableStateOf(GesturesSettings())
}

class MapState {
  val gesturesState = GesturesState()
}

@Composable
fun rememberMapState(): MapState = remember { MapState() }

internal val LocalMapView = staticCompositionLocalOf<MapView?> { null }

@Composable
internal fun currentMapView(): MapView =
  checkNotNull(LocalMapView.current) { "Map composables must be placed inside MapboxMap" }

@Composable
fun MapboxMap(
  modifier: Modifier = Modifier,
  composeMapInitOptions: ComposeMapInitOptions? = null,
  compass: @Composable MapCompassScope.() -> Unit = {},
  scaleBar: @Composable MapScaleBarScope.() -> Unit = {},
  logo: @Composable MapLogoScope.() -> Unit = { Logo() },
  attribution: @Composable MapAttributionScope.() -> Unit = { Attribution() },
  mapViewportState: MapViewportState = rememberMapViewportState(),
  mapState: MapState = rememberMapState(),
  style: @Composable () -> Unit = { MapboxStandardStyle() },
  content: (@Composable @MapboxMapComposable MapboxMapScope.() -> Unit)? = null,
) {
  val context = LocalContext.current
  val mapView = remember {
    // The textureView option is ignored here, while the SDK uses it to render the map into a
    // TextureView instead of a SurfaceView.
    composeMapInitOptions?.let { MapView(context, it.pixelRatio) } ?: MapView(context)
  }
  val gesturesSettings = mapState.gesturesState.gesturesSettings
  SideEffect { mapView.gesturesPlugin.settings = gesturesSettings.copy() }
  DisposableEffect(mapView, mapViewportState) {
    mapViewportState.attach(mapView)
    onDispose { mapViewportState.detach(mapView) }
  }
  Box(modifier) {
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
    CompositionLocalProvider(LocalMapView provides mapView) {
      style()
      Box(Modifier.matchParentSize()) {
        content?.invoke(remember { MapboxMapScope() })
      }
      Box(Modifier.matchParentSize()) {
        MapCompassScope(this, mapView).compass()
        MapScaleBarScope(this).scaleBar()
        MapLogoScope(this).logo()
        MapAttributionScope(this).attribution()
      }
    }
  }
}

/** Runs [block] with the map view while the keys stay the same; a key change restarts it. */
@Composable
@MapboxMapComposable
fun MapEffect(vararg keys: Any?, block: suspend CoroutineScope.(MapView) -> Unit) {
  val mapView = currentMapView()
  LaunchedEffect(*keys) { block(mapView) }
}
