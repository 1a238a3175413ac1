package app.valrodex.core.integrity

/**
 * Fixed reason vocabulary; [wire] is each reason's string form.
 */
enum class IntegrityReason(val wire: String) {
    MOCK_PROVIDER("mock_provider"),
    DEVELOPER_OPTIONS("developer_options"),
    TELEPORT("teleport"),
    STEP_MISMATCH("step_mismatch"),
    CLOCK_SKEW("clock_skew"),
    /**
     * IntegrityMonitor never emits this reason; all its events use the others.
     */
    UNKNOWN("unknown"),
}
