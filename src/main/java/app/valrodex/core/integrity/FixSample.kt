package app.valrodex.core.integrity

/** One location fix as the integrity checks read it. */
data class FixSample(
    val lat: Double,
    val lng: Double,
    val timeMs: Long,
    val elapsedRealtimeMs: Long,
    val accuracyM: Float?,
    val isMock: Boolean,
    val isFromMockProvider: Boolean,
    val speedMps: Float?,
    val provider: String?,
) {
    /** Either mock flag set. */
    val mockLike: Boolean get() = isMock || isFromMockProvider
}
