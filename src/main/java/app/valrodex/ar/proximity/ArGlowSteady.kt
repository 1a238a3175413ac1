/*
 * Eases the glow's direction and elevation toward each fresh reading. One ArGlowSteady instance
 * holds the state between frames; rememberSteadyGlow keeps that instance for the life of the
 * composition, calls step about every 40 ms with the latest inputs, and publishes the result as
 * Compose state. The level passes through unsmoothed.
 */
package app.valrodex.ar.proximity

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Smooths the glow's direction and elevation between frames: an exponential
 * ease with time constant [ArGlowMath.STEADY_TAU_MS], where angle changes
 * below [ArGlowMath.STEADY_DEADBAND_DEG] are ignored.
 */
class ArGlowSteady {

    data class Frame(
        val relativeAngleDeg: Double?,
        val elevationDeg: Double?,
        val level: Float,
    ) {
        companion object {
            val Empty = Frame(relativeAngleDeg = null, elevationDeg = null, level = 0f)
        }
    }

    /**
     * Marks whether smoothedElevation holds a real value, so the first valid elevation is taken as
     * is instead of being eased up from 0.0.
     */
    private var hasElevation = false
    private var smoothedAngle: Double? = null
    private var smoothedElevation = 0.0

    /**
     * Advance one frame of [dtMs] milliseconds (clamped to 1–200 ms).
     *
     * A missing or non-finite angle resets the tracked state; a missing or
     * non-finite elevation resets only the elevation.
     */
    fun step(
        relativeAngleDeg: Double?,
        elevationDeg: Double?,
        level: Float,
        dtMs: Long,
    ): Frame {
        val angle = relativeAngleDeg?.takeIf { it.isFinite() }
        // A lost angle also clears the elevation flag, so after the gap both values restart from
        // the next reading.
        if (angle == null) {
            smoothedAngle = null
            hasElevation = false
            return Frame(relativeAngleDeg = null, elevationDeg = null, level = level)
        }

        // Share of the remaining gap covered in this frame.
        val alpha = 1.0 - exp(-dtMs.coerceIn(1L, 200L).toDouble() / ArGlowMath.STEADY_TAU_MS)

        val prev = smoothedAngle
        // The first angle after a reset is taken directly, with no easing.
        if (prev == null) {
            smoothedAngle = angle
        } else {
            // A null difference counts as 0, which holds the angle. Example: with dtMs 40, alpha
            // is about 0.085, so a 10° gap moves the angle about 0.85° this frame.
            val delta = ArProximityMath.relativeAngleDeg(angle, prev) ?: 0.0
            if (abs(delta) >= ArGlowMath.STEADY_DEADBAND_DEG) {
                smoothedAngle = wrapDeg(prev + delta * alpha)
            }
        }

        val elev = elevationDeg?.takeIf { it.isFinite() }
        if (elev == null) {
            hasElevation = false
        } else if (!hasElevation) {
            smoothedElevation = elev
            hasElevation = true
        } else {
            smoothedElevation += alpha * (elev - smoothedElevation)
        }

        return Frame(
            relativeAngleDeg = smoothedAngle,
            elevationDeg = if (hasElevation) smoothedElevation else null,
            level = level,
        )
    }
}

/**
 * Wraps into (-180, 180]; for example, 190 becomes -170. A non-finite input gives 0.
 */
private fun wrapDeg(deg: Double): Double {
    if (deg.isInfinite() || deg.isNaN()) return 0.0
    var x = deg % 360.0
    if (x > 180.0) x -= 360.0
    if (x <= -180.0) x += 360.0
    return x
}

@Composable
fun rememberSteadyGlow(
    angle: Double?,
    elevation: Double?,
    level: () -> Float,
): ArGlowSteady.Frame {
    val s = remember { ArGlowSteady() }
    val angleRef = rememberUpdatedState(angle)
    val elevationRef = rememberUpdatedState(elevation)
    val levelRef = rememberUpdatedState(level)
    var frame by remember { mutableStateOf(ArGlowSteady.Frame.Empty) }
    // The Unit key starts the loop once, and the updated-state refs let it read the newest
    // arguments without restarting.
    LaunchedEffect(Unit) {
        var prev = SystemClock.elapsedRealtime()
        while (isActive) {
            val now = SystemClock.elapsedRealtime()
            // The gap is measured real time, so a late tick yields a larger dtMs, which step caps
            // at 200.
            val next = s.step(angleRef.value, elevationRef.value, levelRef.value.invoke(), now - prev)
            if (next != frame) frame = next
            prev = now
            delay(40)
        }
    }
    return frame
}
