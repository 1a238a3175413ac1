package app.valrodex.puck3d

/** Receives puck position and heading updates.
 *    * `updatePosition(lng, lat)` — ground coordinates.
 *    * `setHeading(deg)` — heading in degrees. */
interface PuckPoseSink {
    /**
     * Longitude comes first, then latitude, both in degrees.
     */
    fun updatePosition(lng: Double, lat: Double)
    fun setHeading(deg: Float)
}
