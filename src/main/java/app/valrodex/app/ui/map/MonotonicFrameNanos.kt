package app.valrodex.app.ui.map

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope

/** Suspends until the next frame and returns its time in nanoseconds. */
internal val frameNs: suspend CoroutineScope.() -> Long = { withFrameNanos { it } }
