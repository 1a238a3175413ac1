/*
 * Progress of a location retry; overlays start in IDLE by default.
 */
package app.valrodex.app.ui.map

internal enum class GpsRetryState {
    IDLE,
    RUNNING,
    FAILED,
}
