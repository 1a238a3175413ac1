/*
 * Names one pivot and gives its x, y and z position.
 */
package app.valrodex.core.character

data class VehiclePivot(val name:String,val x:Float,val y:Float,val z:Float)
