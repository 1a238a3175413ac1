package app.valrodex.app.ui.startup

/**
 * Capabilities that failed or timed out.
 */
enum class StartupNotice {
    /**
     * When both occur, onDeadline lists NoGps before NoBots.
     */
    NoGps,
    NoBots,
}
