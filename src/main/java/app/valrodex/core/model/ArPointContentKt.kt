@file:JvmName("ArPointContentKt")

package app.valrodex.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Extract optional AR placement config from a PointDto's freeform payload.
 * Returns null when the payload is not an object or has no "ar" entry.
 */
fun PointDto.arContent(): ArPointContent? {
    val obj = payload as? JsonObject ?: return null
    // An "ar" entry that is present but not a JSON object, including JSON null, yields null
    // here, so supportsAr does not count it.
    val ar = obj["ar"] as? JsonObject ?: return null
    // Missing, blank or non-numeric fields fall back to the defaults, so "ar": {} still yields
    // content and makes supportsAr true.
    return ArPointContent(
        model = ar["model"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "characters/humanoid_v1.glb",
        scale = ar["scale"]?.jsonPrimitive?.floatOrNull
            ?: ar["scale"]?.jsonPrimitive?.doubleOrNull?.toFloat()
            ?: 1f,
        headingDegrees = ar["headingDegrees"]?.jsonPrimitive?.floatOrNull
            ?: ar["headingDegrees"]?.jsonPrimitive?.doubleOrNull?.toFloat()
            ?: 0f,
    )
}

/**
 * True when the point opts into AR:
 *  - point.kind == "ar", OR
 *  - point.type == "ar", OR
 *  - unlock_rules.methods contains "ar", OR
 *  - payload.ar exists.
 */
fun PointDto.supportsAr(): Boolean =
    kind == "ar" ||
        type == "ar" ||
        unlockRules().methods.contains("ar") ||
        arContent() != null
