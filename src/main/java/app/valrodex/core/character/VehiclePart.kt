/*
 * Holds one vehicle piece: its box, colour, and the pivot and parent names.
 */
package app.valrodex.core.character

data class VehiclePart(val pivot:String,val parent:String,val color:String,val box:PropBox)
