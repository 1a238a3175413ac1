/*
 * Which screen padding a Full camera plan applies when written.
 */
package app.valrodex.app.ui.map

enum class FramePadding { NONE, SESSION, FPS, ZERO }
