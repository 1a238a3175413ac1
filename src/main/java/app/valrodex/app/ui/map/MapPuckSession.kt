/*
 * Holds mutable state for one map puck session: camera follow and padding values, possession and
 * release camera starting points with their progress, click and move callbacks, and the marker and
 * puck layer handles. Fields start at defaults and are reassigned in place.
 */
package app.valrodex.app.ui.map

import app.valrodex.app.ui.arcam.PossessionFlight
import app.valrodex.app.ui.map.puck3d.FindMarkersLayer
import app.valrodex.app.ui.map.puck3d.RouteMarkersLayer
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode
import app.valrodex.puck3d.CharacterPucksLayer
import java.util.concurrent.atomic.AtomicBoolean

/** Layer handles + camera bookkeeping shared by the puck pipeline. */
class MapPuckSession {
    var followUser = true
    var lightPreset: String? = null
    var possessionFrom: PossessionFlight.Camera? = null
    var releaseFrom: PossessionFlight.Camera? = null
    /**
     * Starts as NaN rather than 0, so progress only becomes a number once something assigns it;
     * releaseProgress works the same way.
     */
    var possessionProgress = Double.NaN
    var releaseProgress = Double.NaN
    var appearance: CharacterAppearance = CharacterAppearance.default
    var travelMode: TravelMode = TravelMode.FOOT
    var topPad = 120.0
    var leftPad = 24.0
    var rightPad = 24.0
    var bottomPad = 80.0
    var recenterToken = 0
    /** true while the user is touching the map. */
    val userTouching = AtomicBoolean(false)
    /**
     * These callbacks default to empty lambdas, so they can be invoked safely before a real
     * handler is assigned.
     */
    var onUserMoved: () -> Unit = {}
    var onMapClick: () -> Unit = {}
    var onOwnPuckClick: () -> Unit = {}
    /**
     * Layer handles stay null until assigned, so every reader has to null-check them.
     */
    var routeMarkers: RouteMarkersLayer? = null
    var findMarkers: FindMarkersLayer? = null
    var pucks: CharacterPucksLayer? = null
    /** Pending "face north" request. */
    var northRequest = false
}
