package app.valrodex.core.character

import app.valrodex.core.settings.TravelMode
import kotlin.math.PI
import kotlin.math.sin

/**
 * Wheel, crank and leg motion for a character riding in the current travel mode.
 */
object RideKinematics {

    /** Wheel turns per crank turn. */
    const val CHAIN_RATIO = 2.0

    /** Upper bound on wheel spin, in deg/s. */
    const val MAX_WHEEL_DEG_PER_SEC = 540.0

    /** Peak leg swing around the bias angle, in degrees. */
    const val PEDAL_SWING_DEG = 7.0

    /** How fast the wheels may spin up, in deg/s². */
    const val SPIN_UP_DEG_PER_SEC2 = 900.0

    /**
     * Wheel spin for the current travel mode.
     *
     * @param mode the travel mode; a mode without a vehicle spins nothing.
     * @param wheelRadiusUnits the wheel radius in model units.
     * @param metersPerUnit real-world size of one model unit.
     * @param moving whether the character is actually moving this instant.
     * @return wheel rotation speed in deg/s, 0 for non-ride modes.
     */
    fun wheelDegPerSecond(
        mode: TravelMode,
        wheelRadiusUnits: Double,
        metersPerUnit: Double,
        moving: Boolean,
    ): Double {
        if (!moving || !mode.ridesVehicle) return 0.0
        // Non-positive sizes would divide by zero or spin backwards.
        if (wheelRadiusUnits <= 0.0 || metersPerUnit <= 0.0) return 0.0
        // Radius 0.5 units at 0.7 m per unit gives about 2.2 m around. At 5 m/s that is about 818
        // deg/s, capped to 540.
        val wheelCircumferenceMeters = wheelRadiusUnits * metersPerUnit * 2.0 * PI
        return ((mode.metersPerSecond / wheelCircumferenceMeters) * 360.0)
            .coerceIn(0.0, MAX_WHEEL_DEG_PER_SEC)
    }

    /**
     * Step the wheel speed one frame toward [targetDegPerSec], accelerating at
     * [SPIN_UP_DEG_PER_SEC2] and never passing the target.
     */
    fun spinUpDegPerSecond(currentDegPerSec: Double, targetDegPerSec: Double, dtSeconds: Double): Double {
        // A zero target stops the wheel at once; only speeding up is gradual. A current speed
        // above the target drops straight to it.
        if (targetDegPerSec <= 0.0) return 0.0
        if (dtSeconds <= 0.0) return currentDegPerSec.coerceIn(0.0, targetDegPerSec)
        return (currentDegPerSec + dtSeconds * SPIN_UP_DEG_PER_SEC2).coerceIn(0.0, targetDegPerSec)
    }

    /** Leg angle at [phaseDeg]; the right leg runs half a turn behind the left. */
    fun legDeg(biasDeg: Double, phaseDeg: Double, left: Boolean): Double =
        biasDeg + sin((phaseDeg + (if (left) 0.0 else 180.0)) * PI / 180.0) * PEDAL_SWING_DEG

    /**
     * With a ratio of 2 the crank turns half as fast, e.g. 270 deg/s at the 540 cap.
     */
    fun crankDegPerSecond(wheelDegPerSecond: Double): Double =
        wheelDegPerSecond / CHAIN_RATIO
}
