/*
 * Wraps the step-counter sensor. start registers a listener that turns each sensor event into a
 * StepSample stamped with elapsed realtime, and returns a function that unregisters it. Each
 * platform call is guarded, so a missing service or sensor, or a failed registration, yields false
 * or a no-op stop function instead of throwing.
 */
package app.valrodex.core.location.track

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

class StepCounterSource(context: Context) {
  private val appContext: Context = context.applicationContext
  private val sensorManager =
    try {
      appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    } catch (_: Throwable) {
      null
    }

  val available: Boolean
    get() =
      try {
        sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
      } catch (_: Throwable) {
        false
      }

  fun start(onSample: (StepSample) -> Unit): () -> Unit {
    val sm = sensorManager ?: return {}
    val sensor =
      try {
        sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      } catch (_: Throwable) {
        null
      } ?: return {}
    val listener =
      object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          // The step counter reports a running total as its first value; an event with no values
          // is dropped.
          val total = event.values.firstOrNull()?.toLong() ?: return
          onSample(StepSample(totalSteps = total, timeMs = SystemClock.elapsedRealtime()))
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
      }
    val registered =
      try {
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
      } catch (_: Throwable) {
        false
      }
    // Callers can invoke the returned stop function even when nothing was registered.
    if (!registered) return {}
    return {
      try {
        sm.unregisterListener(listener)
      } catch (_: Throwable) {
        // Failures while unregistering are ignored.
      }
    }
  }
}
