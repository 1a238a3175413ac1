package app.valrodex.ar.ui

/**
 * Poziom jakości warunku AR pokazywany na chipie.
 */
enum class ArQualityLevel {
    /** Warunek OK. */
    GOOD,

    /** Słaba jakość, ale AR jeszcze działa. */
    WEAK,

    /** Sygnał jeszcze nie przyszedł albo jest nieokreślony. */
    NEUTRAL,

    /** Warunek całkowicie blokuje AR. */
    BLOCKED,
}
