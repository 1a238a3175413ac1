package app.valrodex.ar.body

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import app.valrodex.ar.R

private const val TAG = "ArFootsteps"

/** Głośność próbki kroku. */
private const val STEP_VOLUME = 0.7f

/** Minimalny odstęp między kolejnymi krokami. */
private const val MIN_STEP_GAP_MS = 150L

/**
 * Odtwarza dwie krótkie próbki kroku przez [SoundPool]. Próbki są ładowane
 * raz, przy tworzeniu odtwarzacza.
 */
class ArFootstepPlayer(context: Context) {
    /**
     * Two streams let both samples sound at once when two steps are requested.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        .build()
    private val samples = IntArray(2)
    /**
     * Only successful loads are counted, so a failed load keeps play() silent for the life of this
     * player.
     */
    private var loaded = 0
    private var nextSample = 0
    private var lastStepAt = 0L

    init {
        pool.setOnLoadCompleteListener { _, _, status ->
            if (status == 0) loaded++
        }
        samples[0] = pool.load(context.applicationContext, R.raw.footstep_a, 1)
        samples[1] = pool.load(context.applicationContext, R.raw.footstep_b, 1)
    }

    /**
     * Odtwarza [repeats] próbek (najwyżej tyle, ile jest próbek), o ile wszystkie
     * są załadowane i od poprzedniego kroku minęło co najmniej [MIN_STEP_GAP_MS].
     */
    fun play(repeats: Int) {
        if (repeats <= 0 || loaded < samples.size) return
        val now = SystemClock.elapsedRealtime()
        // A zero lastStepAt means nothing has played yet, so the first step is never throttled.
        // Calls inside the gap are dropped, not deferred.
        if (lastStepAt != 0L && now - lastStepAt < MIN_STEP_GAP_MS) return
        repeat(repeats.coerceAtMost(samples.size)) {
            // nextSample carries across calls, so play(1) twice plays sample a, then sample b.
            pool.play(samples[nextSample++ % samples.size], STEP_VOLUME, STEP_VOLUME, 1, 0, 1f)
        }
        lastStepAt = now
        // This logs the requested count, even when fewer samples were played.
        Log.d(TAG, "krok x$repeats")
    }

    fun release() = pool.release()
}

/**
 * Tworzy odtwarzacz dla bieżącego contextu i zwalnia go przy opuszczeniu
 * kompozycji. Zwrócona funkcja odtwarza kroki tylko, gdy [enabled].
 */
@Composable
fun rememberFootstepPlayer(enabled: Boolean = true): (Int) -> Unit {
    val context = LocalContext.current
    val player = remember(context) { ArFootstepPlayer(context) }
    // The player is released when it is replaced by a new context or when it leaves the
    // composition.
    DisposableEffect(player) { onDispose { player.release() } }
    val enabledState = rememberUpdatedState(enabled)
    // The lambda stays the same per player; enabled is read through state, so toggling it creates
    // no new function.
    return remember(player) {
        { steps ->
            if (enabledState.value) player.play(steps)
        }
    }
}
