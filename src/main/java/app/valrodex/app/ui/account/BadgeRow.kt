package app.valrodex.app.ui.account

/**
 * Wiersz odznaki gotowy do wyświetlenia: zasoby tekstów i grafiki, stan zdobycia oraz postęp.
 */
data class BadgeRow(
    val id: String,
    val nameRes: Int?,
    val descRes: Int?,
    val artRes: Int? = null,
    val earned: Boolean,
    val fraction: Float,
    val progressText: String?,
    val stateRes: Int?,
    val showsProgressBar: Boolean,
    val earnedDateText: String? = null,
)
