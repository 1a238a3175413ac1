package app.valrodex.ar

/**
 * One diagnostic placement request: an asset at a position ([x], [y], [z])
 * in the anchor's local frame.
 */
data class DiagnosticModel(
    val variant: String,
    val asset: String,
    val x: Float,
    val y: Float,
    val z: Float,
)
