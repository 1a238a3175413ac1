package app.valrodex.ar

import android.content.Context
import android.content.Intent
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.model.CharacterAppearance

/**
 * Platform AR experience picker. Every implementation MUST be gated behind
 * [isAvailable] so devices without supported AR never crash.
 */
interface ArExperience {
    val backendName: String
    /**
     * Every launch path must check this first. The default createMarkersIntent returns null, so a
     * backend that doesn't override it never launches AR.
     */
    fun isAvailable(context: Context): Boolean

    /**
     * Launches the markers fullscreen AR screen, or null when AR is unavailable.
     */
    fun createMarkersIntent(
        context: Context,
        markers: List<ArMarkerRequest>,
        legPalette: BlockyCharacterTexture.LegPalette,
        appearance: CharacterAppearance = CharacterAppearance.default,
        darkUi: Boolean = false,
        minimapExpanded: Boolean = true,
        soundEnabled: Boolean = true,
        vibrationEnabled: Boolean = true,
    ): Intent? = null
}
