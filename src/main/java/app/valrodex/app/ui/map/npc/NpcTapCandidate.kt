package app.valrodex.app.ui.map.npc

/**
 * Instancja NPC jako cel dotyku.
 *
 * Pola `var`: obiekty są recyklowane co klatkę przez [NpcWalkDirector.tick],
 * więc wypełnianie celów nie alokuje.
 */
class NpcTapCandidate(
    var code: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    /** Wysokość modelu w px ekranu przy bieżącym zoom/pitch. */
    var heightPx: Double = 0.0,
    /** Zapas trafienia w px ekranu. */
    var radiusPx: Double = 30.0,
)
