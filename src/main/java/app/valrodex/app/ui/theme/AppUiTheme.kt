/*
 * Picks the UI theme through AppPrefs.uiTheme from the light preset at the default map point,
 * timed by MapLightClock.
 */
package app.valrodex.app.ui.theme

import app.valrodex.app.ui.map.effectiveMapLightPreset
import app.valrodex.app.ui.settings.AppPrefs

const val DEFAULT_MAP_LAT = 52.2297
const val DEFAULT_MAP_LNG = 21.0122

fun appUiTheme(): UiTheme {
    return AppPrefs.uiTheme(
        effectiveMapLightPreset(DEFAULT_MAP_LAT, DEFAULT_MAP_LNG, MapLightClock.epochMs)
    )
}
