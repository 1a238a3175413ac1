package app.valrodex.puck3d

import app.valrodex.core.settings.TravelMode

/**
 * Internal slot that owns the animator and the puck's live
 * position. Position is a [PuckPoseSink] implementation so external
 * sources push into the slot without coupling to a concrete class.
 */
class PuckSlot(
    val key: String,
    val kind: PuckKind,
    val model: PuckModel,
    lng: Double = 0.0,
    lat: Double = 0.0,
    heading: Float? = null,
    hasPosition: Boolean = false,
    /** Logical-pixel height the puck body should occupy on screen. */
    val screenHeightPx: Double = 0.0,
) : PuckPoseSink {
    /** Elevation of the puck's foot above the world reference, in metres. */
    var elevationMeters: Float = 0f
    val animator: PuckAnimator = PuckAnimator(model.scene)

    /**
     * True when this puck slot wants the camera to continuously
     * centre on its position.
     */
    @Volatile
    var followCamera: Boolean = false

    /** True while the puck is walking. */
    @Volatile
    var walking: Boolean = false

    /** Ride mode forwarded to the animator. */
    @Volatile
    var rideMode: TravelMode = TravelMode.FOOT
        /**
         * Writes go only through applyRide, which keeps this field and the animator's ride mode
         * matching.
         */
        private set

    fun applyWalking(on: Boolean) {
        // Skips repeat values, so the animator only receives setWalking when the state actually
        // changes.
        if (walking == on) return
        walking = on
        animator.setWalking(on)
    }

    fun applyRide(mode: TravelMode) {
        if (rideMode == mode) return
        rideMode = mode
        animator.setRide(mode)
    }

    fun applyFollowCamera(enabled: Boolean) {
        // No change check is needed because nothing besides this field reacts.
        followCamera = enabled
    }

    fun setEmoteFrame(frame: PuckEmoteFrame?) { animator.emoteFrame = frame }

    /** Tracked world position. */
    var worldX: Double = 0.0
    var worldY: Double = 0.0
    var pixelsPerMeter: Double = 0.0
    var sizeMeters: Double = 0.0

    // Mutable slots that may be written and read from different threads.
    @Volatile var lng: Double = lng
    @Volatile var lat: Double = lat
    @Volatile var hasPosition: Boolean = hasPosition
    /**
     * A null heading starts both target and animated heading at 0, so the puck does not turn at
     * first.
     */
    @Volatile var headingTargetDeg: Float = heading ?: 0f
    @Volatile var visible: Boolean = true

    // Animated heading (degrees), moved toward [headingTargetDeg].
    var headingNowDeg: Float = heading ?: 0f

    // Scratch matrix.
    val mvpBase = FloatArray(16)

    override fun updatePosition(lng: Double, lat: Double) {
        this.lng = lng
        this.lat = lat
        // Any pushed position marks the slot as positioned, and nothing here ever resets it to
        // false.
        this.hasPosition = true
    }

    override fun setHeading(deg: Float) {
        headingTargetDeg = deg
    }

    override fun toString(): String = "PuckSlot($kind:$key model=${model.id})"
}
