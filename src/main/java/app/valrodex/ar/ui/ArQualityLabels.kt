package app.valrodex.ar.ui

/**
 * Polskie teksty pasków jakości AR w układzie `prefiks: wartość`.
 *
 * Żadnego efektu ubocznego.
 */
class ArQualityLabels(
    /** Prefiks chipa GPS. */
    val gpsPrefix: String = "GPS",
    /** Prefiks chipa modelu miasta VPS. */
    val vpsPrefix: String = "VPS",
    /** Prefiks chipa kierunku. */
    val headingPrefix: String = "Kierunek",
    /** Dokładność GPS w metrach: `±12 m`. */
    private val metersFormat: (Int) -> String = { "±$it m" },
    /** Dokładność kierunku w stopniach: `±8°`. */
    private val degreesFormat: (Int) -> String = { "±$it°" },
    /** GPS włączony, dokładność nieznana. */
    val accuracyUnknown: String = "±?",
    /** Brak uprawnienia do lokalizacji. */
    val noAccess: String = "Brak dostępu",
    /** Lokalizacja wyłączona w systemie. */
    val off: String = "wył.",
    /** Brak wartości: VPS wyraźnie niedostępny albo brak kierunku. */
    val none: String = "brak",
    /** Brak fixa GPS. */
    val searching: String = "szukam",
    /** Sprawdzanie modelu miasta w tej chwili. */
    val checking: String = "sprawdzam…",
    /** Model miasta jest dostępny. */
    val available: String = "dostępne",
    /** Kierunek podany, ale dokładność nieokreślona. */
    val uncertain: String = "niepewny",
    /** Sprawdzenie VPS nie dało odpowiedzi. */
    val noAnswer: String = "błąd",
) {
    /** Prefiks chipa danego rodzaju. */
    fun prefix(kind: ArQualityKind): String =
        when (kind) {
            // The when covers every ArQualityKind with no else, so a new kind will not compile
            // until it gets a prefix here.
            ArQualityKind.GPS -> gpsPrefix
            ArQualityKind.VPS -> vpsPrefix
            ArQualityKind.HEADING -> headingPrefix
        }

    /** Polska reprezentacja wartości. */
    fun value(value: ArQualityValue): String =
        when (value) {
            is ArQualityValue.Meters -> metersFormat(value.meters)
            is ArQualityValue.Degrees -> degreesFormat(value.degrees)
            // The when is exhaustive over the sealed interface, so a new ArQualityValue will not
            // compile until it gets a text here.
            ArQualityValue.AccuracyUnknown -> accuracyUnknown
            ArQualityValue.NoAccess -> noAccess
            ArQualityValue.NoAnswer -> noAnswer
            ArQualityValue.Uncertain -> uncertain
            ArQualityValue.Off -> off
            // Scanning is shown with the `checking` text; the names differ, so keep this pairing
            // when renaming either side.
            ArQualityValue.Scanning -> checking
            // None serves both a VPS area without a model and a compass with no heading, so its
            // text must read right for both.
            ArQualityValue.None -> none
            ArQualityValue.Available -> available
            ArQualityValue.Searching -> searching
        }

    /** Całość liniowej adnotacji chipa: `GPS: ±12 m`. */
    fun line(
        kind: ArQualityKind,
        chip: ArQualityChip,
    ): String = "${prefix(kind)}: ${value(chip.value)}"

    // Pl uses the constructor defaults; another set of texts or formats is built by passing other
    // arguments.
    companion object {
        /** Polskie napisy produkcyjne. */
        val Pl = ArQualityLabels()
    }
}
