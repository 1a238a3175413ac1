/*
 * Enumerates the possible freeze causes, with NONE among them.
 */
package app.valrodex.core.location.track

/** Why walking auto-froze. */
enum class FreezeReason {
    NONE,
    ACTIVITY_VEHICLE,
    SPEED_VEHICLE,
    WALK_MODE_VIOLATED,
}
