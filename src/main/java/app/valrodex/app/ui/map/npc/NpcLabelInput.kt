package app.valrodex.app.ui.map.npc

/**
 * Eingabe für die Label-Auswahl: Bot-Code, Name und Position. [distanceMeters] ordnet Kandidaten.
 */
data class NpcLabelInput(
    val code: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val distanceMeters: Int? = null,
)
