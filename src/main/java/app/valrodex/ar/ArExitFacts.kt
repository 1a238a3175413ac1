package app.valrodex.ar

/**
 * Flagi aktywności potrzebne do decyzji [ArAutoExit].
 */
data class ArExitFacts(
    val isChangingConfigurations: Boolean = false,
    val isFinishing: Boolean = false,
    val awaitingSystemWindow: Boolean = false,
)
