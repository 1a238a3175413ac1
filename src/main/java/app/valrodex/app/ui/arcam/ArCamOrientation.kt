/*
 * Subscribes to the rotation-vector sensor while the caller stays in composition and publishes
 * each reading, converted for the AR scene, through a Compose state. The effect keyed on the
 * context registers the listener and unregisters it when the composable leaves or the context
 * changes.
 */
package app.valrodex.app.ui.arcam

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

/**
 * The system rotation-vector sensor mapped by [ArCamScene.worldRotationFromDevice] to the
 * rotation the AR scene needs, or null until the first reading arrives (and on devices
 * without the sensor).
 */
@Composable
internal fun rememberArCamOrientation(): State<FloatArray?> {
    val orientation = remember { mutableStateOf<FloatArray?>(null) }
    val context = LocalContext.current

    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // Without a sensor service or a rotation-vector sensor, nothing is registered and the
        // state keeps its initial value.
        if (sensorManager == null || sensor == null) {
            onDispose {}
        } else {
            // One nine-entry matrix is filled in place on each event rather than allocated per
            // reading.
            val rotationMatrix = FloatArray(9)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Readings with fewer than three components are ignored, because the
                    // conversion needs at least the x, y and z parts.
                    if (event.values.size < 3) return
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    orientation.value = ArCamScene.worldRotationFromDevice(rotationMatrix)
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
            onDispose { sensorManager.unregisterListener(listener) }
        }
    }

    return orientation
}
