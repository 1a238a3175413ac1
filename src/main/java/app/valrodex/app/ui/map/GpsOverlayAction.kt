/*
 * Actions the GPS overlay can offer to the user.
 */
package app.valrodex.app.ui.map

internal enum class GpsOverlayAction {
    REQUEST_PERMISSION,
    OPEN_APP_SETTINGS,
    OPEN_LOCATION_SETTINGS,
    RETRY,
}
