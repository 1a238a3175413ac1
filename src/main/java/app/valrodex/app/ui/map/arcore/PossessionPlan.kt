/*
 * Lists the three possession plans that PossessionPlanner can return for an AR entry.
 */
package app.valrodex.app.ui.map.arcore

enum class PossessionPlan { NONE, CAMERA_2D, ARCORE }
