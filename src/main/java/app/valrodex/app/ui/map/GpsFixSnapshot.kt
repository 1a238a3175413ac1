package app.valrodex.app.ui.map

/**
 * fixAgeMillis is nullable, so a snapshot can exist without a fix age.
 */
data class GpsFixSnapshot(
    val fixAgeMillis: Long?,
    val waitingForFirstFixMs: Long,
    /** Horizontal accuracy in meters, if known. */
    val accuracyMeters: Double? = null,
)
