package app.valrodex.app.ui.arcam

import kotlin.math.roundToLong

/**
 * Timeline for the tap-to-possession transition: the veil rises during the approach and
 * fades out after the hold; the reveal follows the fade-out.
 */
object PossessionTimeline {
    const val APPROACH_END = 0.12f
    const val DIVE_END = 0.62f
    const val VEIL_MAX = 0.28f
    const val HOLD_END = 0.84f
    /**
     * handoverProgress() returns HOLD_END, so this value must stay equal to HOLD_END.
     */
    const val HANDOVER_PROGRESS = 0.84f

    /** Full timeline length: the flight ends at [DIVE_END]. */
    val DURATION_MS: Long = (PossessionFlight.FLIGHT_MS / DIVE_END).roundToLong()

    data class Frame(
        /** Strength of the darkening veil. */
        val veil: Float,
        val reveal: Float,
    )

    fun progressAt(elapsedMs: Long): Float =
        (elapsedMs.toFloat() / DURATION_MS).coerceIn(0f, 1f)

    fun frame(raw: Float): Frame {
        // A NaN input counts as the start of the timeline.
        val t = if (raw.isNaN()) 0f else raw.coerceIn(0f, 1f)
        val settle = smoother((t / APPROACH_END).coerceIn(0f, 1f))
        val fadeRaw = ((t - HOLD_END) / (1f - HOLD_END)).coerceIn(0f, 1f)
        val fade = smoother(fadeRaw)
        // The veil rises to 0.28 by t = 0.12, holds there because fade is 0 until t = 0.84, then
        // falls to 0 at t = 1.
        val veil = if (t < APPROACH_END) {
            lerp(0f, VEIL_MAX, settle)
        } else {
            lerp(VEIL_MAX, 0f, fade)
        }
        // The reveal starts 30% into the fade-out.
        val reveal = smoother(((fadeRaw - 0.30f) / 0.70f).coerceIn(0f, 1f))
        return Frame(veil, reveal)
    }

    /** Progress at which the hand-off to AR happens. */
    fun handoverProgress(): Float = HOLD_END

    private fun smoother(t: Float): Float {
        val clamped = t.coerceIn(0f, 1f)
        return clamped * clamped * (3f - 2f * clamped)
    }

    private fun lerp(from: Float, to: Float, fraction: Float) =
        from + (to - from) * fraction
}
