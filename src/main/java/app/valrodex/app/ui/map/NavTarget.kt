/*
 * Pairs a navigation destination's latitude and longitude with its label.
 */
package app.valrodex.app.ui.map

internal data class NavTarget(val lat: Double, val lng: Double, val label: NavLabel)
