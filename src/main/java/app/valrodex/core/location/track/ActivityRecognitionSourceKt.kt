/*
 * Gives monotonic milliseconds since boot, including deep sleep, via SystemClock.
 */
@file:JvmName("ActivityRecognitionSourceKt")

package app.valrodex.core.location.track

import android.os.SystemClock

fun monotonicNowMs(): Long = SystemClock.elapsedRealtime()
