package app.valrodex.ar.proximity

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Maps any angle into (-180, 180] and non-finite input to 0. Kotlin % keeps the dividend's sign,
 * so 270 gives -90 and -540 gives -180, then 180.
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
    // The effect below starts once, so it reads the latest arguments through these refs instead of
    // restarting.
    val angleRef = rememberUpdatedState(angle)
    val elevationRef = rememberUpdatedState(elevation)
    val levelRef = rememberUpdatedState(level)
    var frame by remember { mutableStateOf(ArGlowSteady.Frame.Empty) }
    LaunchedEffect(Unit) {
        var prev = SystemClock.elapsedRealtime()
        while (isActive) {
            val now = SystemClock.elapsedRealtime()
            // The step gets the real elapsed milliseconds, about 40 with delay added, so timing
            // stays right when ticks run late.
            val next = s.step(angleRef.value, elevationRef.value, levelRef.value.invoke(), now - prev)
            // Assign only on change to avoid needless recomposition.
            if (next != frame) frame = next
            prev = now
            delay(40)
        }
    }
    return frame
}
