package app.valrodex.ar

/**
 * Pure camera config selection logic, free of ARCore types.
 *
 * It prefers a config whose FPS range is not above what we chose to stream at.
 */
internal object ArCameraConfigMath {

    /** Highest preferred stream rate for AR. */
    const val PREFERRED_MAX_FPS = 30

    /** One ARCore camera config, reduced to the fields selection needs. */
    data class Option(
        val cameraId: String,
        val textureWidth: Int,
        val textureHeight: Int,
        val maxFps: Int,
    ) {
        /**
         * Widened to Long before multiplying so large textures cannot overflow Int, e.g. 1920×1080
         * gives 2,073,600.
         */
        val pixels: Long get() = textureWidth.toLong() * textureHeight
    }

    /**
     * Index of the option to prefer: the biggest texture among those that do not exceed
     * [preferredMaxFps]. If EVERY option exceeds the cap, fall back to the biggest
     * overall rather than failing. Null only when [options] is empty.
     */
    fun bestIndex(options: List<Option>, preferredMaxFps: Int = PREFERRED_MAX_FPS): Int? {
        if (options.isEmpty()) return null
        // withIndex keeps positions from the original list, so the result indexes into options
        // even after filtering.
        val candidates = options
            .withIndex()
            .filter { it.value.maxFps <= preferredMaxFps }
            .ifEmpty { options.withIndex().toList() }
        // Equal pixel counts go to the wider texture. On a full tie, maxWithOrNull keeps the first
        // option.
        return candidates
            .maxWithOrNull(compareBy({ it.value.pixels }, { it.value.textureWidth }))
            ?.index
    }

    /**
     * One-line diagnostic string. [considered] is how many ARCore configs were weighed.
     */
    fun describe(option: Option, considered: Int): String =
        "kamera: ${option.textureWidth}×${option.textureHeight} " +
            "@${option.maxFps}fps ($considered opcji)"
}
