package app.valrodex.app.ui.map

import com.mapbox.maps.MapView
import com.mapbox.maps.extension.localization.localizeLabels

internal suspend fun localizeStyleLabels(view: MapView) {
  // The config runs in the getStyle callback, not in line with this function.
  view.mapboxMap.getStyle({ style ->
    applyStandardConfig(style, "showPointOfInterestLabels", false)
    applyStandardConfig(style, "showLandmarkIcons", false)
    applyStandardConfig(style, "showLandmarkIconLabels", false)
    applyStandardConfig(style, "show3dTrees", true)
    applyStandardConfig(style, "show3dLandmarks", true)
  })
  // Errors from localizing labels are dropped; the config above still applies.
  runCatching {
    view.mapboxMap.localizeLabels(LABEL_LOCALE)
  }
}
