/*
 * Camera modes a frame can run in; input starts in BROWSE.
 */
package app.valrodex.app.ui.map

enum class FrameCameraMode {
    FPS,
    NORTH,
    FOLLOW,
    BROWSE,
}
