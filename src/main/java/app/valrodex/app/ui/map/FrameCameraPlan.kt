/*
 * Result of one camera frame decision: skip, write everything, change only pitch, or a
 * follow-track update of position, bearing and pitch that leaves zoom alone.
 */
package app.valrodex.app.ui.map

sealed interface FrameCameraPlan {
    data object Skip : FrameCameraPlan

    data class Full(
        val lng: Double,
        val lat: Double,
        val zoom: Double,
        val pitch: Double,
        val bearing: Double,
        val padding: FramePadding
    ) : FrameCameraPlan

    data class PitchOnly(val pitch: Double) : FrameCameraPlan

    data class FollowTrack(
        val lng: Double,
        val lat: Double,
        val bearing: Double,
        val pitch: Double,
    ) : FrameCameraPlan
}
