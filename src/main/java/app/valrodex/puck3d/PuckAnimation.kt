package app.valrodex.puck3d

/**
 * Animacja: kanały wskazujące węzły docelowe oraz samplery z klatkami kluczowymi.
 */
data class PuckAnimation(
    val name: String,
    val channels: List<PuckAnimationChannel>,
    val samplers: List<PuckAnimationSampler>,
    val duration: Float,
)
