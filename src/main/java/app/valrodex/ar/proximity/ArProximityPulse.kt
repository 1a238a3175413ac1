package app.valrodex.ar.proximity

/** Impuls zbliżeniowy: odstęp, głośność, pan oraz dystans i kąty do celu. */
data class ArProximityPulse(
    val active: Boolean,
    val intervalMs: Long,
    val volume: Float,
    val pan: Float,
    val distanceMeters: Double?,
    /** Kąt poziomy do celu ([ArProximityMath.relativeAngleDeg]; >0 to prawo). Null bez namiaru. */
    val relativeAngleDeg: Double? = null,
    /** Kąt w pionie (+ powyżej, - poniżej horyzontu). Null bez wysokości. */
    val relativeElevationDeg: Double? = null,
) {
    companion object {
        /**
         * This pulse is inactive with zero interval and volume and no distance. beep skips it, and
         * vibrationMs returns 0 for it.
         */
        val Silent = ArProximityPulse(false, 0, 0f, 0f, null)
    }
}
