package app.valrodex.puck3d

import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode

/** Wygląd + tryb podróży. [normalized] — ta sama para z znormalizowanym wyglądem. */
data class PuckLook(
    val appearance: CharacterAppearance,
    val travelMode: TravelMode = TravelMode.FOOT,
) {
    /**
     * Recomputed on every access; the caches key on it so equivalent appearances share one slot.
     */
    val normalized: PuckLook get() = PuckLook(appearance.normalized(), travelMode)
}
