/*
 * Keeps a shared, Compose-observable clock for the map light preset. A composable loop sets it now
 * and then sleeps until the next preset change, so readers of epochMs recompose just when day,
 * dusk or night can change. A lifecycle hook also sets it on each resume.
 */
package app.valrodex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.valrodex.app.ui.map.msUntilLightPresetChange
import kotlinx.coroutines.delay

/** Zegar presetu światła — odświeża dzień/zmrok/dobranoc na żywo. */
object MapLightClock {
    /**
     * Snapshot state, so a composable that reads it, for example through appUiTheme, recomposes
     * when sync writes a new time.
     */
    var epochMs: Long by mutableStateOf(System.currentTimeMillis())
        private set

    fun sync(nowMs: Long = System.currentTimeMillis()) {
        epochMs = nowMs
    }
}

@Composable
fun MapLightClockTick() {
    // Keyed on Unit, the loop starts once per composition of this function and is cancelled when
    // it leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            val now = System.currentTimeMillis()
            MapLightClock.sync(now)
            // Czeka do najbliższej zmiany presetu światła
            delay(msUntilLightPresetChange(DEFAULT_MAP_LAT, DEFAULT_MAP_LNG, now))
        }
    }
    // Resume writes the current time at once rather than waiting for the loop's next wake-up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        MapLightClock.sync()
    }
}
