package app.valrodex.ar.ui

/**
 * Stan sprawdzenia usługi VPS dla bieżącej lokalizacji.
 */
enum class ArVpsState {
    /** Jeszcze nie sprawdzono. */
    UNCHECKED,

    /** Usługa jest dostępna. */
    AVAILABLE,

    /** Usługa wyraźnie odpowiedziała, że tu jej nie ma. */
    UNAVAILABLE,

    /** Sprawdzenie nie dało odpowiedzi. */
    ERROR,
}
