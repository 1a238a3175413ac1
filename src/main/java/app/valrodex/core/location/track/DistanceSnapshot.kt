package app.valrodex.core.location.track

/** Distance totals and tracking state at one point in time. */
data class DistanceSnapshot(
    val totalMeters: Double,
    val footMeters: Double,
    val bikeMeters: Double,
    val scooterMeters: Double,
    val steps: Long,
    val mode: TrackMode,
    val frozen: Boolean,
    val freezeReason: FreezeReason,
    /** Whether the device has a step sensor. */
    val stepSensorAvailable: Boolean,
    /** Whether the step-derived distance disagrees with the GPS distance. */
    val stepMismatch: Boolean,
) {
    /** True while the distance is not frozen. */
    val counting: Boolean get() = !frozen
}
