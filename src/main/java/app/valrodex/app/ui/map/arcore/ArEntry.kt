package app.valrodex.app.ui.map.arcore

/**
 * Entry decision for the AR mode, see [ArEntryDecision.decide].
 */
enum class ArEntry {
    /** AR has not been requested; nothing is launched. */
    IDLE,

    /** Open the ARCore-based AR view. */
    OPEN_ARCORE,

    /** ARCore is unsupported — open the 2D fallback. */
    OPEN_2D,
}
