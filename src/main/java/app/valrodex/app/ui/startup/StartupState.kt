package app.valrodex.app.ui.startup

/**
 * One resolution per capability, immutable.
 */
data class StartupState(
    val steps: List<StartupStepState>,
    val visible: Boolean,
    /** Set at the deadline; empty before that. */
    val notices: List<StartupNotice> = emptyList(),
) {
    /** Average progress credit of all steps; 1 when there are no steps. */
    val progress: Float
        get() = if (steps.isEmpty()) 1f else steps.map { it.status.progressCredit }.sum() / steps.size

    /** True once every capability is resolved. */
    val settled: Boolean
        get() = steps.all { it.status.isResolved }

    /**
     * Example progress: Done, Active, Waiting, Failed gives (1 + 0.5 + 0 + 0) / 4 = 0.375.
     */
    companion object {
        /**
         * Every step starts Waiting, so progress is 0 and settled is false.
         */
        fun pending(): StartupState = StartupState(
            steps = StartupStep.entries.map { StartupStepState(it, StartupStepStatus.Waiting) },
            visible = true,
        )

        /** Every capability pre-completed, never visible. */
        fun skipped(): StartupState = StartupState(
            steps = StartupStep.entries.map { StartupStepState(it, StartupStepStatus.Done) },
            visible = false,
        )
    }
}
