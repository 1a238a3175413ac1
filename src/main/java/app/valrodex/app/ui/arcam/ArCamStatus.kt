package app.valrodex.app.ui.arcam

/**
 * The AR camera's navigation status.
 */
enum class ArCamStatus {
    /** No position available yet. */
    NO_POSITION,

    /** A position but no course yet. */
    NO_COURSE,

    /** No target to guide to. */
    NO_TARGET,

    /** Navigating toward a target. */
    NAVIGATING,
}
