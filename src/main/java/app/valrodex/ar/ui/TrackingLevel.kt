/*
 * Tracking quality levels, turned into labels by IconTileStyle.levelLabelPl.
 */
package app.valrodex.ar.ui

enum class TrackingLevel {
    Good,
    Medium,
    Poor,
    Pending,
}
