package app.valrodex.core.model

/** Parsed AR config for a point. */
data class ArPointContent(
    val model: String = "characters/humanoid_v1.glb",
    val scale: Float = 1f,
    val headingDegrees: Float = 0f,
)
