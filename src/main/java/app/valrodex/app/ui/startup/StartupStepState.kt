/*
 * Pairs one startup capability with its status, and StartupRules.mark swaps in updated copies.
 */
package app.valrodex.app.ui.startup

data class StartupStepState(
    val step: StartupStep,
    val status: StartupStepStatus,
)
