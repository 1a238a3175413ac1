package app.valrodex.app.ui.arcam

/**
 * Ana kamera ile en geniş dikey FOV'a sahip kamera arasında seçim yapar.
 */
object ArCamLens {

    /**
     * En geniş aday, ilk (ana) adayın dikey FOV'unun en az [WIDE_RATIO] katıysa geniş kamera vardır.
     */
    fun hasWide(candidates: List<Candidate>): Boolean {
        // The first candidate is the main camera; an empty list has no wide lens.
        val main = candidates.firstOrNull() ?: return false
        val widest = candidates.maxByOrNull { it.verticalFovDeg } ?: return false
        // Example: a 50° main needs a widest of at least 57.5°.
        return widest.verticalFovDeg >= main.verticalFovDeg * WIDE_RATIO
    }

    /** Seçilen moda göre kullanılacak kamera kimliği. */
    fun choose(candidates: List<Candidate>, mode: Mode): String? {
        val main = candidates.firstOrNull() ?: return null
        if (mode != Mode.WIDEST) return main.id
        // Below the ratio, WIDEST falls back to the main camera id.
        return if (hasWide(candidates)) candidates.maxByOrNull { it.verticalFovDeg }?.id else main.id
    }

    /** Mod için gösterilen yakınlaştırma etiketi. */
    fun label(mode: Mode): String = if (mode == Mode.WIDEST) "0,5×" else "1×"

    data class Candidate(val id: String, val verticalFovDeg: Double)
    enum class Mode { MAIN, WIDEST }

    const val WIDE_RATIO = 1.15
}
