// Stand-in for the Mapbox Maps SDK's localization extension (a renderer, not served by the
// registry); it draws nothing. The style keeps the locale its labels are to be shown in.
package com.mapbox.maps.extension.localization

import com.mapbox.maps.MapboxMap
import java.util.Locale

fun MapboxMap.localizeLabels(locale: Locale) {
  getStyle { it.labelLocale = locale }
}
