/*
 * Derives marker spin, bob and blink from a millisecond clock as pure functions of time.
 */
package app.valrodex.core.marker

import kotlin.math.PI
import kotlin.math.sin

/**
 * The marker's idle motion: spin, bob and blink.
 */
object MarkerAnimation {
  const val SPIN_PERIOD_MS = 12_000.0
  const val BOB_PERIOD_MS = 2_600.0

  // Visible stationary bob stays small.
  const val BOB_AMPLITUDE_METERS = 0.06

  // ~1.8 s breathing pulse: 1.0 -> 0.82 -> 1.0.
  const val BLINK_PERIOD_MS = 1_800.0
  const val BLINK_DEPTH = 0.18

  fun spinDegrees(nowMs: Double): Double {
    val cycle = SPIN_PERIOD_MS
    // The Kotlin remainder keeps the sign, so negative times are wrapped into range: -3000 becomes
    // 9000, which is 270 degrees.
    val t = ((nowMs % cycle) + cycle) % cycle
    return (t / cycle) * 360.0
  }

  fun bobMeters(nowMs: Double): Double {
    val s = sin((2.0 * PI * nowMs) / BOB_PERIOD_MS)
    // The shifted sine keeps the bob between zero and the amplitude.
    return ((s + 1.0) / 2.0) * BOB_AMPLITUDE_METERS
  }

  fun blinkAlpha(nowMs: Double): Double {
    val s = sin((2.0 * PI * nowMs) / BLINK_PERIOD_MS)
    val breath = (s + 1.0) / 2.0
    return 1.0 - breath * BLINK_DEPTH
  }

  fun isAnimatedVariant(variant: String): Boolean = variant.startsWith("find")
}
