// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing. The Standard style: its projection and the configs of its "basemap" import,
// applied to the map's style whenever they change.
package com.mapbox.maps.extension.compose.style.standard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.compose.currentMapView
import com.mapbox.maps.extension.compose.style.BooleanValue
import com.mapbox.maps.extension.compose.style.projection.generated.Projection

private const val BASEMAP_IMPORT = "basemap"

class LightPresetValue(val presetName: String)

/** Config values of the Standard style; a null one leaves the style's own value. */
class StandardStyleConfigurationState {
  var lightPreset: LightPresetValue? by mutableStateOf(null)
  var show3dObjects: BooleanValue? by mutableStateOf(null)
}

class StandardStyleState {
  var projection: Projection by mutableStateOf(Projection.MERCATOR)
  var configurationsState: StandardStyleConfigurationState by mutableStateOf(StandardStyleConfigurationState())
}

@Composable
fun rememberStandardStyleState(init: StandardStyleState.() -> Unit = {}): StandardStyleState =
  remember { StandardStyleState().apply(init) }

@Composable
fun MapboxStandardStyle(standardStyleState: StandardStyleState = rememberStandardStyleState()) {
  val mapView = currentMapView()
  val projection = standardStyleState.projection
  val lightPreset = standardStyleState.configurationsState.lightPreset
  val show3dObjects = standardStyleState.configurationsState.show3dObjects
  SideEffect {
    mapView.mapboxMap.getStyle { style ->
      style.projectionName = projection.name
      lightPreset?.let {
        style.setStyleImportConfigProperty(BASEMAP_IMPORT, "lightPreset", Value.valueOf(it.presetName))
      }
      show3dObjects?.let {
        style.setStyleImportConfigProperty(BASEMAP_IMPORT, "show3dObjects", Value.valueOf(it.booleanValue))
      }
    }
  }
}
