package app.valrodex.app.ui.map.arcore

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.valrodex.app.ui.map.RouteStartMarker
import app.valrodex.ar.ArExperience
import app.valrodex.ar.ArMarkersActivity
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto

/**
 * The map's AR entry, called from the point sheet's "open AR" and from the AR screen's result.
 *
 * The map screen launches [ArLaunch.intent] when the plan is [PossessionPlan.ARCORE] (for example
 * through `rememberLauncherForActivityResult(StartActivityForResult())`), opens the 2D camera on
 * [PossessionPlan.CAMERA_2D], and hands the activity result to [resultOf].
 */
object ArMapEntry {
    /** What opening AR comes to: the plan, and the ARCore intent when AR is available. */
    data class ArLaunch(val plan: PossessionPlan, val intent: Intent?)

    /** What the AR screen returned: the collected find (if one was collected) and its toggles. */
    data class ArResult(
        val collectedId: String?,
        val alertsExpanded: Boolean,
        val minimapExpanded: Boolean,
        val soundEnabled: Boolean,
        val vibrationEnabled: Boolean,
    )

    /**
     * The AR request: [ArEntryDecision] on the probed support, the markers from [ArMarkerPlan.from]
     * around the player, the ARCore intent from [experience] (null where AR is unavailable) and
     * the plan from [PossessionPlanner].
     */
    fun open(
        context: Context,
        experience: ArExperience,
        arSupported: Boolean?,
        collectibles: List<PointDto>,
        collectedFindIds: Set<String>,
        routeStarts: List<RouteStartMarker>,
        activeRoute: RouteDto?,
        completedStopPointIds: Set<String>,
        nextStopPointId: String?,
        fromLat: Double?,
        fromLng: Double?,
        nearbyRouteStops: List<RouteDto>,
        appearance: CharacterAppearance,
        darkUi: Boolean,
        minimapExpanded: Boolean,
        soundEnabled: Boolean,
        vibrationEnabled: Boolean,
    ): ArLaunch {
        val entry = ArEntryDecision.decide(arSupported, arRequested = true)
        val intent = if (entry == ArEntry.OPEN_ARCORE) {
            val markers = ArMarkerPlan.from(
                collectibles, collectedFindIds, routeStarts, activeRoute, completedStopPointIds,
                nextStopPointId, fromLat, fromLng, nearbyRouteStops,
            )
            experience.createMarkersIntent(
                context, markers, BlockyCharacterTexture.legPalette(appearance), appearance,
                darkUi, minimapExpanded, soundEnabled, vibrationEnabled,
            )
        } else {
            null
        }
        return ArLaunch(PossessionPlanner.planFor(entry, intent != null), intent)
    }

    /** The AR screen's result, or null when it did not return one (see [startFailed]). */
    fun resultOf(resultCode: Int, data: Intent?): ArResult? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        fun flag(name: String): Boolean? = if (data.hasExtra(name)) data.getBooleanExtra(name, false) else null
        return ArResult(
            collectedId = data.getStringExtra(ArMarkersActivity.EXTRA_COLLECTED_ID),
            alertsExpanded = ArMarkersActivity.alertsExpandedFrom(flag(ArMarkersActivity.EXTRA_ALERTS_EXPANDED)),
            minimapExpanded = ArMarkersActivity.minimapExpandedFrom(flag(ArMarkersActivity.EXTRA_MINIMAP_EXPANDED)),
            soundEnabled = ArMarkersActivity.signalEnabledFrom(flag(ArMarkersActivity.EXTRA_SOUND_ENABLED)),
            vibrationEnabled = ArMarkersActivity.signalEnabledFrom(flag(ArMarkersActivity.EXTRA_VIBRATION_ENABLED)),
        )
    }

    /** A launch that came back without a result after [visibleMs] in front failed to start. */
    fun startFailed(resultCode: Int, visibleMs: Long): Boolean =
        ArEntryDecision.shouldReportStartFailure(resultCode == Activity.RESULT_OK, visibleMs)
}
