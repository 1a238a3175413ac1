/*
 * Reads the "coordinates" array of a GeoJSON-style object into (lng, lat) pairs, returning an
 * empty list when the input is not an object or lacks that key.
 */
package app.valrodex.core.geo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

fun parseLineStringCoordinates(path: JsonElement?): List<Pair<Double, Double>> {
    val obj = path as? JsonObject ?: return emptyList()
    val coords = obj["coordinates"] ?: return emptyList()
    // Entries that are not arrays or lack two numeric items are skipped, and any extra items are
    // ignored. A non-array "coordinates" value makes jsonArray throw.
    return coords.jsonArray.mapNotNull { pair ->
        val arr = pair as? JsonArray ?: return@mapNotNull null
        val lng = arr.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        val lat = arr.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        lng to lat
    }
}
