/*
 * Holds a camera zoom and pitch together as one immutable value.
 */
package app.valrodex.app.ui.map

internal data class NavView(val zoom: Double, val pitch: Double)
