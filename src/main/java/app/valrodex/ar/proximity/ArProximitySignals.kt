package app.valrodex.ar.proximity

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Wibrator urządzenia: od API 31 przez VibratorManager, wcześniej przez VIBRATOR_SERVICE. */
internal fun systemVibrator(context: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

/** Czy urządzenie ma wibrator. */
fun deviceHasVibrator(context: Context): Boolean = systemVibrator(context)?.hasVibrator() == true

/**
 * Sygnały zbliżeniowe: co [ArProximityPulse.intervalMs] aktywnego impulsu jeden pik
 * ([ArProximityPlayer.beep]) i jedna wibracja ([ArProximityMath.vibrationMs]), każde tylko przy
 * włączonym przełączniku. Zwraca odczyt jasności poświaty: [ArGlowMath.pulseAt] od ostatniego piku,
 * próbkowany co [ArGlowMath.TICK_MS].
 */
@Composable
fun rememberProximitySignals(
    pulse: ArProximityPulse,
    sound: ArProximitySound,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
): () -> Float {
    val context = LocalContext.current
    val player = remember(context) { ArProximityPlayer(context) }
    DisposableEffect(player) { onDispose { player.release() } }
    val vibration: ProximityVibration = remember(context) { SystemVibration(systemVibrator(context)) }
    val pulseRef = rememberUpdatedState(pulse)
    val soundRef = rememberUpdatedState(sound)
    val soundOn = rememberUpdatedState(soundEnabled)
    val vibrationOn = rememberUpdatedState(vibrationEnabled)
    val level = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(player, vibration) {
        // Negative until the first beep. A closer target shortens the interval at once, because the
        // interval is read again on every tick.
        var lastBeepMs = -1L
        while (isActive) {
            val now = SystemClock.elapsedRealtime()
            val p = pulseRef.value
            if (p.active && (lastBeepMs < 0 || now - lastBeepMs >= p.intervalMs)) {
                if (soundOn.value) player.beep(p, soundRef.value)
                if (vibrationOn.value && vibration.available) vibration.vibrate(ArProximityMath.vibrationMs(p))
                lastBeepMs = now
            }
            level.floatValue = if (lastBeepMs < 0) 0f else ArGlowMath.pulseAt(now - lastBeepMs)
            delay(ArGlowMath.TICK_MS)
        }
    }
    return remember(level) { { level.floatValue } }
}
