/*
 * Unlock settings for a point: allowed method names, a GPS radius in metres and optional puzzle
 * data.
 */
package app.valrodex.core.model

data class UnlockRules(
    val methods: List<String> = listOf("gps"),
    val radiusMeters: Double = 45.0,
    val puzzlePrompt: String? = null,
    val hasPuzzle: Boolean = false,
    val answerHash: String? = null,
) {
    val requiresPuzzle: Boolean get() = "puzzle" in methods
    /**
     * An empty methods list still allows GPS, so GPS acts as the fallback when no method is
     * listed.
     */
    val allowsGps: Boolean get() = "gps" in methods || methods.isEmpty()
}
