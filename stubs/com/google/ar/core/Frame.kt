// Stand-in for ARCore (a device): one camera frame as the Session delivers it, the camera's
// pose and tracking state, and the Streetscape building meshes the device knows
// (ArDevice.streetscapeGeometries: empty unless a test or the start gives some).
package com.google.ar.core

import java.nio.FloatBuffer
import java.nio.IntBuffer

enum class TrackingState { TRACKING, PAUSED, STOPPED }

class Camera internal constructor(val pose: Pose, val trackingState: TrackingState)

class Frame internal constructor(
    /** Nanoseconds, on the clock of SystemClock.elapsedRealtimeNanos. */
    val timestamp: Long,
    val camera: Camera,
    private val updatedTrackables: List<Any>,
) {
    /** The trackables that appeared since the previous frame. */
    fun <T> getUpdatedTrackables(filterType: Class<T>): Collection<T> = updatedTrackables.filterIsInstance(filterType)
}

/** A mesh of triangles: x, y, z per vertex and three vertex indices per triangle. */
class Mesh(val vertexList: FloatBuffer, val indexList: IntBuffer) {
    val vertexListSize: Int get() = vertexList.limit() / 3
}

/** A building or terrain mesh placed at [meshPose] in the session's world frame. */
class StreetscapeGeometry(
    val type: Type,
    val mesh: Mesh,
    val meshPose: Pose,
    val trackingState: TrackingState = TrackingState.TRACKING,
) {
    enum class Type { BUILDING, TERRAIN }
}
