package app.valrodex.app.ui.map.arcore

object ArEntryDecision {
    /**
     * Pure entry decision.
     *
     * - [arRequested] = false → IDLE (no-op).
     * - [arSupported] = false → OPEN_2D.
     * - otherwise ([arSupported] true or still unknown) → OPEN_ARCORE.
     */
    fun decide(
        arSupported: Boolean?,
        arRequested: Boolean,
    ): ArEntry = when {
        // Checked first, so an unsupported device still yields IDLE when AR was not requested.
        !arRequested -> ArEntry.IDLE
        // Only a definite false picks 2D; unknown (null) support tries ARCore.
        arSupported == false -> ArEntry.OPEN_2D
        else -> ArEntry.OPEN_ARCORE
    }

    /**
     * A failure is reported only when the result was not OK and the launched
     * screen was visible for less than [IMMEDIATE_RETURN_MS].
     */
    fun shouldReportStartFailure(resultOk: Boolean, visibleMs: Long): Boolean =
        !resultOk && visibleMs < IMMEDIATE_RETURN_MS

    const val IMMEDIATE_RETURN_MS: Long = 1500L
    const val PROBE_BUDGET_MS: Long = 2500L
}
