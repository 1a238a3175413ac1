package app.valrodex.ar.body

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Snapshot state for the first-person walk: cycle phase, stride displacement, striding
 * flag and pitch, plus the pitch the renderer draws.
 */
class ArWalk(
    private val speedMps: () -> Float,
    private val debugCycle: () -> Boolean,
    private val cadence: ArStepCadence,
) {
    /** Live walk-cycle phase. */
    internal val phaseState = mutableFloatStateOf(0f)

    /**
     * Reading floatValue inside a snapshot observer, such as composition, subscribes the reader to
     * phase changes.
     */
    val phase: Float get() = phaseState.floatValue

    /** Signed stride displacement. */
    internal val strideState = mutableFloatStateOf(0f)

    val stride: Float get() = strideState.floatValue

    /** True while striding. */

    internal val stridingState = mutableStateOf(false)

    val striding: Boolean get() = stridingState.value

    /** Pitch in degrees. */
    internal val pitchState = mutableStateOf(0f)

    val pitch: Float get() = pitchState.value

    /** Pitch the renderer draws: the debug cycle forces a minimum, otherwise the real pitch. */
    fun pitchDegForDraw(): Float =
        if (debugCycle()) maxOf(pitch, 58f) else pitch
}
