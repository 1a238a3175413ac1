package app.valrodex.app.ui.coop

import app.valrodex.core.model.CharacterAppearance

/** Compañero pintado en el mapa del lobby. */
data class LobbyPuck(
    val key: String,
    val label: String,
    val lat: Double,
    val lng: Double,
    val heading: Float? = null,
    /** Avatar; por defecto [CharacterAppearance.default]. */
    val appearance: CharacterAppearance = CharacterAppearance.default,
)
