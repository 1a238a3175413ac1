/*
 * Overlay reason plus retry progress; action is recomputed from both on each read.
 */
package app.valrodex.app.ui.map

internal data class GpsOverlayState(
    val reason: GpsOverlayReason,
    val retry: GpsRetryState = GpsRetryState.IDLE,
) {
    val action: GpsOverlayAction get() = gpsActionFor(reason, retry)
}
