package app.valrodex.core.location.track

// ---------- Raw input ----------

/** One location sample. */
data class LocationFix(
    val lat: Double,
    val lng: Double,
    /** Horizontal accuracy radius in meters (lower is better). Null = unknown. */
    val accuracyM: Double? = null,
    /** Speed in meters/second as reported by the fix, when available. */
    val speedMps: Double? = null,
    /** Fix timestamp in epoch millis. */
    val timeMs: Long = 0L,
    /** True when the fix came from a mock provider. */
    val isMock: Boolean = false,
)
