/*
 * Plays one-shot vibration waveforms for three feedback events through one helper, which picks the
 * vibrator service by API level and does nothing if none is found or the call throws.
 */
package app.valrodex.app.ui.common

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object Haptics {
    fun nearTarget(context: Context) {
        // Timings alternate off and on in milliseconds, starting off: two 70 ms pulses 90 ms
        // apart.
        vibrate(context, longArrayOf(0, 70, 90, 70))
    }

    fun stopCompleted(context: Context) {
        vibrate(context, longArrayOf(0, 120))
    }

    fun success(context: Context) {
        vibrate(context, longArrayOf(0, 60, 70, 60, 70, 160))
    }

    private fun vibrate(context: Context, pattern: LongArray) {
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }
}
