/*
 * Causes that block the map with a full-screen GPS overlay.
 */
package app.valrodex.app.ui.map

internal enum class GpsOverlayReason {
    PERMISSION,
    LOCATION_OFF,
}
