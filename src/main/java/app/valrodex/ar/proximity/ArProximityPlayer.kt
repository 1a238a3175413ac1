/*
 * Plays one of three short samples as a proximity signal, with left and right gains taken from a
 * pulse's volume and pan. The constructor starts loading every sample into a single-stream
 * SoundPool. The load listener records each sample that finishes successfully, and beep plays only
 * recorded samples, so pulses that arrive before loading ends are dropped rather than waited for.
 */
package app.valrodex.ar.proximity

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import app.valrodex.ar.R

class ArProximityPlayer(context: Context) {

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1) // tylko jeden sygnał na raz
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    private val samples = HashMap<ArProximitySound, Int>()
    private val loaded = HashSet<Int>()

    init {
        // A status of 0 means success. A sample that fails to load never enters loaded, so beep
        // keeps skipping that sound.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded.add(sampleId)
            else Log.w("ArProximity", "Nie wczytałem dźwięku (sample=$sampleId, status=$status)")
        }
        val app = context.applicationContext
        samples[ArProximitySound.FIND] = pool.load(app, R.raw.proximity_ping, 1)
        samples[ArProximitySound.ROUTE_START] = pool.load(app, R.raw.route_start, 1)
        samples[ArProximitySound.ROUTE_STOP] = pool.load(app, R.raw.route_stop, 1)
    }

    /** Odtwarza dźwięk [sound] z głośnością i panem z [pulse]. Nic nie robi, gdy impuls jest nieaktywny. */
    fun beep(pulse: ArProximityPulse, sound: ArProximitySound) {
        if (!pulse.active) return
        val sampleId = samples[sound] ?: return
        if (sampleId !in loaded) return // jeszcze się ładuje - pomiń ten impuls, nie blokuj
        // The gains are constant-power: volume 0.9 with pan 0 maps to angle pi/4, giving about
        // 0.64 on each channel.
        val (left, right) = ArProximityMath.channelGains(pulse.volume, pulse.pan)
        // Priority 1, no looping and a normal playback rate of 1.0.
        pool.play(sampleId, left, right, 1, 0, 1.0f)
        Log.d(
            "ArProximity",
            "${sound.name.lowercase()}: ${pulse.distanceMeters?.toInt() ?: "?"} m, odstęp ${pulse.intervalMs} ms, " +
                "pan ${"%.2f".format(pulse.pan)}, L ${"%.2f".format(left)} R ${"%.2f".format(right)}",
        )
    }

    fun release() = pool.release()
}
