/*
 * Declares the calls that steer one puck: its map position and heading, walking and emote
 * animation, light preset, follow camera and visibility.
 */
package app.valrodex.puck3d

/**
 * Handle do sterowania pojedynczym puckiem.
 */
interface PuckHandle {
    fun updatePosition(lng: Double, lat: Double)
    fun setHeading(headingDeg: Float)
    fun setWalking(on: Boolean)
    fun setEmoteFrame(frame: PuckEmoteFrame?)
    fun setLightPreset(name: String)
    fun setFollowCamera(enabled: Boolean)
    /** Ukryj/przywróć pucka. */
    fun setVisible(visible: Boolean)
}
