package app.valrodex.ar.body

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import app.valrodex.core.character.FirstPersonLegs
import app.valrodex.core.location.track.StepCounterSource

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

internal const val DEBUG_CYCLE_SECONDS = 2.5f

/**
 * Drives the walk: a per-frame loop advances the leg phase, sets the stride
 * and reports the footfalls taken through [onSteps]. The cadence is fed from
 * the accelerometer and, when permitted, the step counter. [debugMoving]
 * forces a simulated walk cycle at full stride.
 */
@Composable
fun rememberArWalk(
    speed: () -> Float = { 0f },
    onSteps: (Int) -> Unit = {},
    debugMoving: () -> Boolean = { false },
): ArWalk {
    val cadence = remember { ArStepCadence() }
    // Callbacks are read through updated state so the once-remembered lambdas below always call
    // the latest speed, debug and step callbacks, not the ones from the first composition.
    val currentSpeed by rememberUpdatedState(speed)
    val currentDebugMoving by rememberUpdatedState(debugMoving)
    val currentOnSteps by rememberUpdatedState(onSteps)
    val walk = remember { ArWalk(speedMps = { currentSpeed() }, debugCycle = { currentDebugMoving() }, cadence = cadence) }
    // Only the boolean publishes recompositions — one per start/stop. The
    // cadence values it steers are read by the animation loop off its own frame
    // clock, so the speeding-up / slowing-down in between never recomposes
    // anything above.
    val moving = remember { mutableStateOf(false) }
    // Fan accelerometer samples into the cadence so it can time the next step,
    // and flip [moving] when the walking state actually changes.
    val accelerationSteps = remember(cadence) {
        { magnitude: Float, timeMs: Long ->
            cadence.onAcceleration(magnitude, timeMs)
            val walking = cadence.walking
            // Compared first so [moving] is written only on a start or stop, not on every sample.
            if (moving.value != walking) moving.value = walking
        }
    }
    rememberArBodyPitch(accelerationSteps, walk.pitchState)
    // Feed step-counter samples into the cadence. Registered only when the
    // activity-recognition permission is held; otherwise the accelerometer
    // above stands in, so the legs move regardless.
    val context = LocalContext.current
    DisposableEffect(context) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
        // The permission is checked once per context; a grant made while this stays composed is
        // not picked up until the context changes.
        if (!granted) return@DisposableEffect onDispose {}
        val detach = StepCounterSource(context).start { sample -> cadence.onStep(sample.totalSteps, sample.timeMs) }
        // Detaching on dispose keeps the step-counter listener from outliving this composition.
        onDispose { detach() }
    }
    // Reported movement — debug, an accelerometer-confirmed walk or a speed
    // that yields a stride — animates the legs; otherwise they settle so an
    // idle avatar never walks in place.
    val walking by remember {
        derivedStateOf {
            // derivedStateOf passes on only changes of the combined boolean, so the effect below
            // restarts on start/stop, not on every speed change.
            currentDebugMoving() || moving.value || FirstPersonLegs.strideFor(currentSpeed()) > 0f
        }
    }
    // Advance the leg cycle whenever movement is reported, and phase-reset on
    // stop so every walk starts at the same pose. This coroutine is the only
    // thing that runs per frame.
    LaunchedEffect(walking) {
        walk.stridingState.value = walking
        if (!walking) {
            walk.phaseState.floatValue = 0f
            walk.strideState.floatValue = 0f
        } else {
            // Zero marks "no previous frame": the first frame after a start gets dt = 0, so the
            // idle gap never jumps the phase. Frames 16,666,667 ns apart then give dt ≈ 0.0167 s.
            var last = 0L
            // Runs until [walking] changes, which cancels this effect at its next frame wait.
            while (true) {
                withFrameNanos { nanos ->
                    val dt = if (last == 0L) 0f else (nanos - last) / 1_000_000_000f
                    last = nanos
                    val reportedSpeed = currentSpeed()
                    val debugMoving = currentDebugMoving()
                    // Let the cadence follow the reported speed.
                    cadence.onSpeed(reportedSpeed)
                    walk.strideState.floatValue =
                        if (debugMoving) 1f else FirstPersonLegs.strideFor(reportedSpeed, cadence.stepLengthM)
                    val previous = walk.phaseState.floatValue
                    // Consumed every frame, also while debugging.
                    val footfallsTaken = cadence.takeFootfalls()
                    val phase = if (debugMoving) {
                        FirstPersonLegs.advancePhaseBySteps(previous, 0.8f, dt)
                    } else {
                        val advanced = cadence.advancePhase(previous, dt)
                        // A real footfall snaps the cycle to foot contact.
                        if (footfallsTaken > 0) FirstPersonLegs.alignToContact(advanced) else advanced
                    }
                    walk.phaseState.floatValue = phase
                    // Steps are counted from the phase change itself, so simulated, timed and
                    // snapped cycles all report through [onSteps].
                    val footfalls = FirstPersonLegs.footfallsBetween(previous, phase)
                    if (footfalls > 0) {
                        currentOnSteps(footfalls)
                    }
                }
            }
        }
    }
    return walk
}
