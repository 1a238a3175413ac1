/*
 * Sends proximity pulses to the device vibrator and treats a null vibrator as unavailable.
 */
package app.valrodex.ar.proximity

import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

class SystemVibration(private val vibrator: Vibrator?) : ProximityVibration {
    override val available: Boolean get() = vibrator != null

    override fun vibrate(durationMs: Long) {
        if (durationMs <= 0) return
        val v = vibrator ?: return
        // Any exception from the system is logged and swallowed, so a refused vibration never
        // reaches the caller.
        runCatching { v.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)) }
            .onFailure { Log.w("ArProximity", "System odrzucił wibrację: ${it.message}") }
    }
}
