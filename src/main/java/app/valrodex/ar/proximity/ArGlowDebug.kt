package app.valrodex.ar.proximity

/**
 * Debug sequence for the AR glow: steps the target across all 8 compass
 * octants in order: front, front to the right, pure right, back to the right,
 * rear, back to the left, pure left, front to the left.
 */
object ArGlowDebug {

    /** +1 step = 15° clockwise. */
    const val NUDGE_STEP_DEG: Double = 15.0

    /** Time the level is held at its peak before it starts to fall. */
    const val HOLD_MS: Long = 3_000L

    /**
     * Same 40 ms frame interval as ArGlowMath.TICK_MS.
     */
    const val TICK_MS: Long = 40L

    /** Hold plus the fall envelope, so the whole clip is 3.7 s. */
    val TOTAL_MS: Long get() = HOLD_MS + 700L

    /**
     * Indexed in step with LABELS_PL. Left-side octants are negative (-135, not 225), so every
     * entry already lies in (-180, 180].
     */
    private val ANGLES_DEG = listOf(0.0, 45.0, 90.0, 135.0, 180.0, -135.0, -90.0, -45.0)

    private val LABELS_PL = listOf(
        "przód",
        "prawy górny róg",
        "prawo",
        "prawy dolny róg",
        "tył",
        "lewy dolny róg",
        "lewo",
        "lewy górny róg",
    )

    val SIZE: Int get() = ANGLES_DEG.size

    /**
     * The last step and any out-of-range step both return 0, e.g. 7 → 0 and -3 → 0.
     */
    fun nextStep(step: Int): Int = if (step in 0 until SIZE - 1) step + 1 else 0

    /**
     * Out-of-range steps are clamped, so this never throws.
     */
    fun angleDeg(step: Int): Double = ANGLES_DEG[step.coerceIn(0, SIZE - 1)]

    /** Manual nudge on top of a solution, wrapped to (-180, 180]. */
    fun nudge(angleDeg: Double, steps: Int): Double {
        // A NaN or infinite input yields straight ahead rather than propagating.
        if (angleDeg.isNaN() || angleDeg.isInfinite()) return 0.0
        var a = angleDeg + steps * NUDGE_STEP_DEG
        // Kotlin's % keeps the dividend's sign, so the result lies in (-360, 360) and the two
        // checks below fold it into range. E.g. 170 + 2 steps = 200 → -160.
        a %= 360.0
        if (a > 180.0) a -= 360.0
        if (a <= -180.0) a += 360.0
        return a
    }

    fun labelPl(step: Int): String = LABELS_PL[step.coerceIn(0, SIZE - 1)]

    /** Held at the pulse peak, then falls along [ArGlowMath.fallLevel]. */
    fun levelAt(elapsedMs: Long): Float =
        if (elapsedMs <= HOLD_MS) ArGlowMath.PULSE_PEAK
        else ArGlowMath.fallLevel(elapsedMs - HOLD_MS)
}
