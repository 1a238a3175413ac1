// Stand-in for ARCore (a device): the Geospatial Earth of a Session, tracking while the device has
// a location fix, its camera's geospatial pose (from that fix), and anchors that keep the pose
// they were made with. The stand-in's terrain is flat at the altitude of the device's fix.
package com.google.ar.core

import android.os.Handler
import android.os.Looper

class Earth internal constructor(private val session: Session) {
    enum class EarthState { ENABLED }

    /** An Earth exists only while the session's Geospatial mode is enabled. */
    val earthState: EarthState get() = EarthState.ENABLED

    val trackingState: TrackingState get() = if (session.fix != null) TrackingState.TRACKING else TrackingState.PAUSED

    val cameraGeospatialPose: GeospatialPose
        get() = session.geospatialPose(checkNotNull(session.fix) { "Earth is not tracking" })

    fun createAnchor(latitude: Double, longitude: Double, altitude: Double, qx: Float, qy: Float, qz: Float, qw: Float): Anchor =
        Anchor(session.localPose(latitude, longitude, altitude, floatArrayOf(qx, qy, qz, qw)))

    fun resolveAnchorOnTerrainAsync(
        latitude: Double,
        longitude: Double,
        altitudeAboveTerrain: Double,
        qx: Float,
        qy: Float,
        qz: Float,
        qw: Float,
        callback: (Anchor?, Anchor.TerrainAnchorState) -> Unit,
    ) {
        val terrain = session.fix?.altitude
        Handler(Looper.getMainLooper()).post {
            if (terrain == null) {
                callback(null, Anchor.TerrainAnchorState.ERROR_INTERNAL)
            } else {
                callback(createAnchor(latitude, longitude, terrain + altitudeAboveTerrain, qx, qy, qz, qw), Anchor.TerrainAnchorState.SUCCESS)
            }
        }
    }
}

class GeospatialPose internal constructor(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val horizontalAccuracy: Double,
    val heading: Double,
    val headingAccuracy: Double,
    val orientationYawAccuracy: Double,
    /** The camera's rotation in the east-up-south frame, x, y, z, w. */
    val eastUpSouthQuaternion: FloatArray,
)

class Anchor internal constructor(val pose: Pose) {
    enum class TerrainAnchorState { SUCCESS, ERROR_INTERNAL }

    var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}
