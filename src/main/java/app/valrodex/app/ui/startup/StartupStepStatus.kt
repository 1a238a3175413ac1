package app.valrodex.app.ui.startup

/**
 * One capability resolution.
 *
 * @property isResolved `true` for `Done` and `Skipped`. Once resolved, a
 *   capability does not flip back.
 * @property progressCredit Share of the step counted towards visible progress.
 */
enum class StartupStepStatus {
    Waiting, Active, Done, Skipped, Failed;

    /**
     * Failed is unresolved, so a failed step can be marked again and keeps the state unsettled.
     */
    val isResolved: Boolean get() = this == Done || this == Skipped

    val progressCredit: Float
        get() = when (this) {
            Done, Skipped -> 1f
            Active -> 0.5f
            Waiting, Failed -> 0f
        }
}
