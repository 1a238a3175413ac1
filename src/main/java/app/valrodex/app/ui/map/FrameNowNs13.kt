/*
 * Suspends until the next frame, returning its timestamp in nanoseconds.
 */
package app.valrodex.app.ui.map

import androidx.compose.runtime.withFrameNanos

internal suspend fun frameNowNs13(): Long {
  return withFrameNanos({ it });
}
