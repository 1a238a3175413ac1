package app.valrodex.ar

/**
 * Decyduje, czy zamknąć AR, gdy ekran ląduje w tle.
 *
 * AR zamykamy TYLKO, gdy ekran jest W CAŁOŚCI zasłonięty ([ArBackgroundReason.FullyHidden]).
 * Gdy jesteśmy tylko CZĘŚCIOWO zasłonięci ([ArBackgroundReason.PartialObscure]), AR zostaje żywy.
 *
 * Funkcja dostaje JUŻ ROZSTRZYGNIĘTĄ kategorię i odpowiada jedynie za decyzję o zamknięciu.
 *
 * Pomocnicze guardy: nie zamykamy przy zmianie konfiguracji (obrót) ani gdy aktywność
 * i tak się kończy, ani gdy zamknięcie jest już w toku, ani gdy czekamy na powrót
 * z okna systemowego. Czysta funkcja.
 */
object ArAutoExit {

    /**
     * Closing requires FullyHidden and all four flags false; any single flag vetoes it.
     */
    fun shouldCloseOnBackground(
        reason: ArBackgroundReason,
        isChangingConfigurations: Boolean = false,
        isFinishing: Boolean = false,
        alreadyClosing: Boolean = false,
        awaitingSystemWindow: Boolean = false,
    ): Boolean {
        // Zamykaj tylko, gdy jesteśmy W CAŁOŚCI zasłonięci; przy PartialObscure AR zostaje.
        if (reason != ArBackgroundReason.FullyHidden) return false
        // A rotation recreates the activity, so closing here would end AR the user never left.
        if (isChangingConfigurations) return false
        if (isFinishing) return false
        if (alreadyClosing) return false
        if (awaitingSystemWindow) return false
        return true
    }
}
