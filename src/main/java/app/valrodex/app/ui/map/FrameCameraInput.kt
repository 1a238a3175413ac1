/*
 * Mutable holder for one frame's camera inputs: gesture flags, frame time, the current camera, and
 * targets for the north, follow, possession, release and FPS modes. Each Double starts as NaN to
 * mark it unset; any comparison with NaN is false, so test these values with isFinite.
 */
package app.valrodex.app.ui.map

class FrameCameraInput {
    var mode: FrameCameraMode = FrameCameraMode.BROWSE

    var recenterRequested: Boolean = false
    var panning: Boolean = false
    var scaling: Boolean = false
    var tilting: Boolean = false
    var userTouching: Boolean = false
    var animationInProgress: Boolean = false

    var dtSeconds: Double = 0.0

    var camZoom: Double = Double.NaN
    var camPitch: Double = Double.NaN
    var camLng: Double = Double.NaN
    var camLat: Double = Double.NaN
    /**
     * Starts true, unlike the other flags, which all start false.
     */
    var commandIdle: Boolean = true

    /**
     * These two match the fromBearing and eased arguments of northBearing; northEase returns eased
     * values within 0..1.
     */
    var northFromBearing: Double = Double.NaN
    var northEased: Double = Double.NaN

    var followLng: Double = Double.NaN
    var followLat: Double = Double.NaN
    var followBearing: Double = Double.NaN

    var possessionProgress: Double = Double.NaN
    var possessionLng: Double = Double.NaN
    var possessionLat: Double = Double.NaN
    var possessionTargetBearing: Double = Double.NaN
    var possessionFromZoom: Double = Double.NaN
    var possessionFromPitch: Double = Double.NaN
    var possessionFromBearing: Double = Double.NaN

    var releaseProgress: Double = Double.NaN
    var releaseLng: Double = Double.NaN
    var releaseLat: Double = Double.NaN
    var releaseFromZoom: Double = Double.NaN
    var releaseFromPitch: Double = Double.NaN
    var releaseFromBearing: Double = Double.NaN
    var releaseTargetBearing: Double = Double.NaN

    var fpsLng: Double = Double.NaN
    var fpsLat: Double = Double.NaN
    var fpsZoom: Double = Double.NaN
    var fpsPitch: Double = Double.NaN
    var fpsBearing: Double = Double.NaN
}
