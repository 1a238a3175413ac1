/*
 * Implements the ARCore-backed AR route. isAvailable asks ArCoreApk whether ARCore is supported or
 * not yet settled, and createMarkersIntent runs that check again before building the markers
 * screen intent, returning null when the check fails. The class holds no state, so each call
 * probes availability afresh.
 */
package app.valrodex.ar

import android.content.Context
import android.content.Intent
import android.util.Log
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.model.CharacterAppearance
import com.google.ar.core.ArCoreApk

/**
 * Current Valrodex marker AR route, backed by ARCore.
 */
class ArCoreGeospatialExperience : ArExperience {

    companion object {
        private const val TAG = "ArCoreGeospatial"
    }

    override val backendName: String = "arcore_geospatial"

    override fun isAvailable(context: Context): Boolean =
        try {
            val availability = ArCoreApk.getInstance().checkAvailability(context)
            // A transient availability, whose answer is not yet final, counts as available instead
            // of blocking launch.
            val ok = availability.isSupported || availability.isTransient
            if (!ok) Log.i(TAG, "ARCore not supported on device: $availability")
            ok
        } catch (e: Exception) {
            // If the availability probe itself fails, still allow launch; the session
            // creation path will report the real problem.
            Log.w(TAG, "ARCore availability check failed; allowing AR launch", e)
            true
        }

    override fun createMarkersIntent(
        context: Context,
        markers: List<ArMarkerRequest>,
        legPalette: BlockyCharacterTexture.LegPalette,
        appearance: CharacterAppearance,
        darkUi: Boolean,
        minimapExpanded: Boolean,
        soundEnabled: Boolean,
        vibrationEnabled: Boolean,
    ): Intent? =
        if (isAvailable(context)) {
            // targetDistanceMeters keeps its default in createIntent.
            ArMarkersActivity.createIntent(context, markers, legPalette, appearance, darkUi = darkUi, minimapExpanded = minimapExpanded, soundEnabled = soundEnabled, vibrationEnabled = vibrationEnabled)
        } else {
            // Null tells the caller that AR is unavailable and that no screen should be launched.
            null
        }
}
