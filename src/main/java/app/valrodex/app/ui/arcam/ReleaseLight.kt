package app.valrodex.app.ui.arcam

import kotlin.math.roundToLong

/**
 * The light veil during the release: held at a fixed level, then faded out with
 * smoothstep over the last part of the release.
 */
object ReleaseLight {

    /** How long the light takes to fade: 12 % of the possession timeline. */
    val FADE_MS: Long =
        (0.12f * PossessionTimeline.DURATION_MS).roundToLong()

    /** Where the fade begins, anchored to the end of the release flight. */
    val FADE_START: Float =
        (1f - FADE_MS.toFloat() / ReleaseFlight.DURATION_MS).coerceIn(0f, 1f)

    /** Veil held at 28 %, easing back to zero with smoothstep after [FADE_START]. */
    fun veilAt(raw: Float): Float {
        // NaN progress shows no veil.
        if (raw.isNaN()) return 0f
        val t = raw.coerceIn(0f, 1f)
        if (t <= FADE_START) return 0.28f
        // t never exceeds 1, so when FADE_START is 1 this line is never reached and never divides
        // by zero.
        val eased = smoother(((t - FADE_START) / (1f - FADE_START)).coerceIn(0f, 1f))
        return 0.28f * (1f - eased)
    }

    private fun smoother(x: Float): Float {
        val u = x.coerceIn(0f, 1f)
        return u * u * (3f - 2f * u)
    }
}
