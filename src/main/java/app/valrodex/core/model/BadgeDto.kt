package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * A badge as reported by the backend, with its progress towards [target].
 */
@Serializable
data class BadgeDto(
    val id: String,
    val progress: Double = 0.0,
    val target: Double = 0.0,
    val unit: String = BadgeUnit.COUNT,
    /** Non-blank means unlocked. */
    val earnedAt: String? = null,
) {
    val earned: Boolean get() = !earnedAt.isNullOrBlank()

    /**
     * Raw progress/target fraction, coerced to a safe [0, 1] so a locked
     * badge's bar never divides by zero or draws past its own track.
     */
    val fraction: Float get() = fractionOf(progress, target)

    companion object {
        // E.g. progress 3, target 4 gives 0.75; progress 6, target 4 clamps to 1.0.
        fun fractionOf(progress: Double, target: Double): Float =
            if (target.isInfinite() || target.isNaN() || target <= 0.0 ||
                progress.isInfinite() || progress.isNaN() || progress <= 0.0
            ) {
                // Any NaN, infinite, zero or negative input on either side yields an empty bar
                // instead of NaN.
                0f
            } else {
                (progress / target).coerceIn(0.0, 1.0).toFloat()
            }
    }
}
