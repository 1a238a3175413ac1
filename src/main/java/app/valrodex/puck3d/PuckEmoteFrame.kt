package app.valrodex.puck3d

/** A director frame: the clip to play plus the pose offsets layered on it. */
data class PuckEmoteFrame(
    val clip: String,
    val sleeping: Boolean = false,
    val rootLiftY: Float = 0f,
    val rootPitchDeg: Float = 0f,
    val headPitchDeg: Float = 0f,
    val headYawDeg: Float = 0f,
) {
    /** True when the frame is asleep or carries any pose offset. */
    val isActive: Boolean get() = sleeping || rootLiftY != 0f || rootPitchDeg != 0f ||
        headPitchDeg != 0f || headYawDeg != 0f

    companion object {
        /**
         * It has no offsets and is not sleeping, so isActive is false for a base frame.
         */
        fun base(clip: String) = PuckEmoteFrame(clip)
    }
}
