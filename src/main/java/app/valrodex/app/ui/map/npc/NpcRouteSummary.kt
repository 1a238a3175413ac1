package app.valrodex.app.ui.map.npc

/** Podsumowanie trasy NPC dla UI. */
data class NpcRouteSummary(
    val lengthMeters: Int?,
    val walking: Boolean,
    val drawn: Boolean,
)
