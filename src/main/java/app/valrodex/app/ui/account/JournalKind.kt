package app.valrodex.app.ui.account

/**
 * Rodzaj wpisu w dzienniku.
 */
enum class JournalKind {
    /**
     * OTHER covers entries that are none of the named kinds.
     */
    RUN_STARTED, RUN_COMPLETED, RUN_ABANDONED, STOP_COMPLETED, FIND, OTHER
}
