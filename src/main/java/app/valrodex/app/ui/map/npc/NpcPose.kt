/*
 * One map position: latitude, longitude and a bearing in degrees.
 */
package app.valrodex.app.ui.map.npc

data class NpcPose(val lat: Double, val lng: Double, val bearingDeg: Double)
