package app.valrodex.ar.body

import kotlin.math.sqrt

/**
 * Smoothed speed (m/s) from successive floor positions: each new position
 * becomes an instantaneous speed and is low-pass filtered ([sample]).
 * Instantaneous speeds above [maxMps] are ignored.
 */
internal class ArWalkSpeed(
    private val smoothing: Float = 0.25f,
    private val maxMps: Float = 4f,
) {
    var value = 0f
        private set

    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var hasLast = false

    /** Forget the previous sample and the smoothed speed. */
    fun reset() {
        hasLast = false
        value = 0f
    }

    /**
     * One floor position plus the time delta since the last sample; returns
     * the smoothed speed. Non-finite input or a non-positive delta is ignored.
     */
    fun sample(x: Float, y: Float, z: Float, dtSeconds: Float): Float {
        // Rejected input leaves the stored position untouched.
        if (!x.isFinite() || !y.isFinite() || !z.isFinite() || !dtSeconds.isFinite() || dtSeconds <= 0f) return value
        if (!hasLast) {
            lastX = x; lastY = y; lastZ = z; hasLast = true
            return value
        }
        val dx = x - lastX
        val dy = y - lastY
        val dz = z - lastZ
        // Stored before the range check, so a rejected jump still becomes the next reference
        // point.
        lastX = x; lastY = y; lastZ = z
        // Example: 0.05 m in 0.04 s gives 1.25 m/s.
        val instant = sqrt(dx * dx + dy * dy + dz * dz) / dtSeconds
        if (!instant.isFinite() || instant > maxMps) return value
        // Example: value 1, instant 2, smoothing 0.25 gives 1.25; smoothing 1 follows each sample.
        value += (instant - value) * smoothing.coerceIn(0.01f, 1f)
        return value
    }
}
