/*
 * Snapshot driving the map's GPS indicator, from which it derives whether a full-screen overlay is
 * shown and whether the indicator is visible.
 */
package app.valrodex.app.ui.map

internal data class GpsIndicatorState(
    val level: GpsIndicatorLevel,
    val accuracyMeters: Double?,
    val action: GpsOverlayAction,
    /** Powód nakładki pełnoekranowej; `null` = brak blokady mapy. */
    val overlayReason: GpsOverlayReason?,
    val attention: Boolean,
) {
    val overlay: Boolean get() = overlayReason != null
    /**
     * The indicator is hidden only at GOOD level.
     */
    val visible: Boolean get() = level != GpsIndicatorLevel.GOOD
}
