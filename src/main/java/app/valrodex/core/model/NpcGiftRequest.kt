/*
 * Holds a latitude and longitude pair that kotlinx.serialization can encode and decode.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcGiftRequest(val lat: Double, val lng: Double)
