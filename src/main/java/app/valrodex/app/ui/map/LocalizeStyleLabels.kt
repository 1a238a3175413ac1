package app.valrodex.app.ui.map

import com.mapbox.bindgen.Value
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import com.mapbox.maps.extension.localization.localizeLabels
import java.util.Locale

/** Map labels are shown in the app's language (the default locale the activity sets). */
private val LABEL_LOCALE: Locale get() = Locale.getDefault()

/** Sets one config of the Standard style's "basemap" import, as [lightPresetLoop] sets the light. */
private fun applyStandardConfig(style: Style, key: String, value: Boolean) {
  style.setStyleImportConfigProperty("basemap", key, Value.valueOf(value))
}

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
