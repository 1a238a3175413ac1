/*
 * Groups one vehicle's id, ride clip, lift, leg and arm biases, wheel radius, pivots and parts.
 */
package app.valrodex.core.character

data class VehicleSpec(
    val id:String,
    val rideClip:String,
    val liftY:Float,
    val legBiasDeg:Float,
    val armBiasDeg:Float,
    val wheelRadius:Float,
    val pivots:List<VehiclePivot>,
    val parts:List<VehiclePart>
)
