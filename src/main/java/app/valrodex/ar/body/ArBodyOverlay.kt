package app.valrodex.ar.body

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext

import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.character.FirstPersonLegs

import kotlin.math.sqrt

/** Wygładzanie pitchu. */
private const val SMOOTHING = 0.28f

/**
 * Nogi postaci z 1. osoby rysowane nad widokiem kamery AR.
 *
 * Geometrię wylicza [FirstPersonLegs]; tu wyłącznie rzut do 2D i wypełnienie [Canvas].
 *
 * @param palette   paleta nóg (portki/buty/podeszwa).
 * @param walk      źródło pitchu ([ArWalk.pitchDegForDraw]) oraz kroku ([ArWalk.stride], [ArWalk.phase]).
 * @param placement osadzenie nóg w kadrze.
 */
@Composable
fun ArBodyOverlay(
    palette: BlockyCharacterTexture.LegPalette,
    walk: ArWalk,
    placement: () -> FirstPersonLegs.Placement = { FirstPersonLegs.Placement.NONE },
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Before layout the height can be zero, so a 9:20 aspect stands in and the division never
        // runs on zero.
        val aspect = if (h > 0f) w / h else 9f / 20f
        val frame = FirstPersonLegs.frame(
            pitchDeg = walk.pitchDegForDraw(),
            aspect = aspect,
            stride = walk.stride,
            phase = walk.phase,
            place = placement(),
        )
        // An invisible frame draws nothing, not even a transparent path.
        if (!frame.visible) return@Canvas

        // Współrzędne wielokątów są skalowane połową wysokości i przesuwane
        // do środka Canvas.
        val half = h / 2f
        val cx = w / 2f
        val cy = h / 2f
        frame.polys.forEach { poly ->
            val color = when (poly.part) {
                FirstPersonLegs.Part.PANTS -> palette.pants
                FirstPersonLegs.Part.SHOE -> palette.shoe
                FirstPersonLegs.Part.SOLE -> palette.sole
            }
            val path = Path()
            poly.pts.forEachIndexed { i, p ->
                val px = cx + p.x * half
                val py = cy + p.y * half
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            // The frame alpha is applied on top of the toned part colour, so every polygon fades
            // together.
            drawPath(path, Color(FirstPersonLegs.toneColor(color, poly.tone)).copy(alpha = frame.alpha))
        }
    }
}

/**
 * Zwraca wygładzony pitch telefonu w stopniach. Używa akcelerometru
 * (z fallbackiem na sensor grawitacji). [onAcceleration] dostaje moduł
 * przyspieszenia i czas odczytu.
 */
@Composable
fun rememberArBodyPitch(
    onAcceleration: ((magnitude: Float, timestampMs: Long) -> Unit)? = null,
    pitch: MutableState<Float> = remember { mutableStateOf(0f) },
): State<Float> {
    val context = LocalContext.current
    // Listener jest rejestrowany ponownie tylko przy zmianie contextu;
    // rememberUpdatedState pozwala podmienić callback bez ponownej rejestracji.
    val accelerationCallback by rememberUpdatedState(onAcceleration)
    DisposableEffect(context) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        // With no sensor service, or neither sensor present, nothing is registered and the pitch
        // keeps its current value.
        if (sm == null || sensor == null) {
            return@DisposableEffect onDispose {}
        }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // The tilt and the magnitude both need three axes; shorter readings are ignored.
                if (e.values.size < 3) return
                val t = FirstPersonLegs.tiltPitchDeg(e.values[0], e.values[1], e.values[2])
                // Each reading moves the pitch 28% of the way toward the new tilt. From 0 toward
                // 10°, that gives 2.8°, then 4.82°.
                pitch.value += (t - pitch.value) * SMOOTHING
                val magnitude = sqrt(
                    e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2],
                )
                // The event's own timestamp is not used; this uses the same elapsedRealtime clock
                // as the footstep gap check.
                accelerationCallback?.invoke(magnitude, SystemClock.elapsedRealtime())
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        // Unregistering on dispose or on a context change stops an old listener from writing into
        // the pitch.
        onDispose { sm.unregisterListener(listener) }
    }
    return pitch
}
