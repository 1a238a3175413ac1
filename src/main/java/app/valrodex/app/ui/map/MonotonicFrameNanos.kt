package app.valrodex.app.ui.map

import android.os.SystemClock
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope

/** Suspends until the next frame and returns its time in nanoseconds. */
internal val frameNs: suspend CoroutineScope.() -> Long = { withFrameNanos { it } }

/**
 * Counts from boot, including deep sleep, and ignores wall-clock changes, so intervals stay valid
 * across time edits.
 */
fun monoNowMs(): Long = SystemClock.elapsedRealtime()
