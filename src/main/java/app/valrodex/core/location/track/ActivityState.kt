package app.valrodex.core.location.track

/**
 * Platform → our coarse activity vocabulary.
 */
enum class ActivityState {
    WALKING,
    RUNNING,
    ON_BICYCLE,

    /** Bus/car/metro. */
    IN_VEHICLE,
    STILL,
    UNKNOWN,
    ;

    /** States that may legitimately be tagged as on-foot distance. */
    val isFootFamily: Boolean get() = this == WALKING || this == RUNNING || this == STILL

    /** Motorized transport. */
    val isVehicle: Boolean get() = this == IN_VEHICLE
}
