package app.valrodex.ar.ui

/** Wartość chipa, osobno od etykiety. */
sealed interface ArQualityValue {
    /** GPS ma fix i podaje dokładność, mierzoną w metrach. */
    data class Meters(
        val meters: Int,
    ) : ArQualityValue

    /** Kompas ma kierunek, a jego błąd to ±stopnie. */
    data class Degrees(
        val degrees: Int,
    ) : ArQualityValue

    /** GPS ma fix, ale nie podaje dokładności. */
    data object AccuracyUnknown : ArQualityValue

    /** Trwa sprawdzanie usługi VPS. */
    data object Scanning : ArQualityValue

    /** Brak: usługa VPS wyraźnie odpowiedziała, że tu jej nie ma, albo kompas nie dał kierunku. */
    data object None : ArQualityValue

    /** Usługa VPS jest dostępna. */
    data object Available : ArQualityValue

    /** Brak uprawnienia do lokalizacji. */
    data object NoAccess : ArQualityValue

    /** Kompas daje kierunek, ale bez szacunku błędu. */
    data object Uncertain : ArQualityValue

    /** Lokalizacja wyłączona w systemie. */
    data object Off : ArQualityValue

    /** GPS poszukuje pierwszego fixu. */
    data object Searching : ArQualityValue

    /** Usługa VPS nie odpowiedziała. */
    data object NoAnswer : ArQualityValue
}
