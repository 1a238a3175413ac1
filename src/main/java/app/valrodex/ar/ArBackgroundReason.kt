package app.valrodex.ar

/**
 * Stopień zasłonięcia ekranu AR przy przejściu w tło, wejście do decyzji [ArAutoExit].
 */
enum class ArBackgroundReason {
    /** Tylko CZĘŚCIOWE zasłonięcie. AR zostaje. */
    PartialObscure,

    /** Ekran W CAŁOŚCI zasłonięty — zamknij AR. */
    FullyHidden,
}
