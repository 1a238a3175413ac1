package app.valrodex.app.ui.startup

/**
 * Pure transition rules.
 *
 * No Android state, no coroutines, no Compose.
 */
object StartupRules {

    /**
     * Minimum time the startup stage stays visible.
     */
    const val MIN_VISIBLE_MS: Long = 1_400L

    /**
     * Records one capability result.
     *
     * Rules:
     * - Unknown steps are ignored.
     * - Resolved capabilities do not change again.
     * - Results after hide are ignored.
     */
    fun mark(state: StartupState, step: StartupStep, status: StartupStepStatus): StartupState {
        if (!state.visible) return state
        val current = state.steps.firstOrNull { it.step == step } ?: return state
        // Failed is not resolved here, so a later result can still replace it.
        if (current.status.isResolved) return state

        val updated = state.steps.map {
            if (it.step == step) it.copy(status = status) else it
        }
        return state.copy(steps = updated)
    }

    /**
     * True only while visible, every capability resolved and minimum dwell elapsed.
     */
    fun shouldHide(state: StartupState, startedAtMs: Long, nowMs: Long): Boolean =
        state.visible && state.settled && nowMs - startedAtMs >= MIN_VISIBLE_MS

    /**
     * Example: started at 0, now 1000 gives 400; from 1400 onward it gives 0.
     */
    fun remainingVisibleMs(startedAtMs: Long, nowMs: Long): Long =
        (MIN_VISIBLE_MS - (nowMs - startedAtMs)).coerceAtLeast(0L)

    fun hide(state: StartupState): StartupState =
        if (state.visible) state.copy(visible = false) else state

    /**
     * Settles stragglers at the global deadline and hides the stage.
     *
     * Unresolved AR is skipped; every other unresolved capability fails.
     * Failed location and bots are reported as notices.
     */
    fun onDeadline(state: StartupState): StartupState {
        // A second call after hide returns the state unchanged, keeping the earlier notices.
        if (!state.visible) return state
        val steps = state.steps.map { s ->
            if (s.status.isResolved) return@map s
            // Previously failed steps also pass through here, so a failed Ar becomes Skipped.
            when (s.step) {
                StartupStep.Ar -> s.copy(status = StartupStepStatus.Skipped)
                else -> s.copy(status = StartupStepStatus.Failed)
            }
        }
        // A failed Map yields no notice; notices keep Location-then-Bots order.
        val notices = steps
            .filter { it.status == StartupStepStatus.Failed }
            .map { it.step }
            .let { failed ->
                buildList {
                    if (StartupStep.Location in failed) add(StartupNotice.NoGps)
                    if (StartupStep.Bots     in failed) add(StartupNotice.NoBots)
                }
            }
        // Hides without checking MIN_VISIBLE_MS.
        return state.copy(steps = steps, visible = false, notices = notices)
    }
}
