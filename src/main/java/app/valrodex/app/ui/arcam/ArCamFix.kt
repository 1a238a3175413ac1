/*
 * Holds one location fix, longitude before latitude; heading and speed may be null.
 */
package app.valrodex.app.ui.arcam

data class ArCamFix(
    val lng: Double,
    val lat: Double,
    val headingDeg: Double?,
    val speedMps: Double?,
)
