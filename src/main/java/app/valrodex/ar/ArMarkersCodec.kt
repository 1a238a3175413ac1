/*
 * Turns a list of ArMarkerRequest values into one text payload and back again. Each marker becomes
 * one row of eight pipe-separated fields, and the rows are joined by newlines. encode removes both
 * separators from every field, so each row splits back into the same fields. decode skips rows it
 * cannot read and gives default values to missing trailing fields.
 */
package app.valrodex.ar

object ArMarkersCodec {
    private const val ROW_SEP = "\n"
    private const val FIELD_SEP = "|"

    /** Whitelist: tylko małe litery + cyfry + `_`. */
    private const val VARIANT_ALLOWED = "abcdefghijklmnopqrstuvwxyz0123456789_"
    private const val DEFAULT_VARIANT = "find"

    fun encode(markers: List<ArMarkerRequest>): String {
        // Separator characters inside a field become spaces, so a name "a|b" comes back as "a b".
        // A null alt is written as an empty field, which decode reads back as null.
        return markers.joinToString(ROW_SEP) { m ->
            listOf(
                m.id,
                m.name,
                m.variant,
                m.lat.toString(),
                m.lng.toString(),
                m.alt?.toString().orEmpty(),
                if (m.collectible) "1" else "0",
                if (m.belongsToRoute) "1" else "0",
            ).joinToString(FIELD_SEP) { field ->
                field.replace(FIELD_SEP, " ").replace(ROW_SEP, " ")
            }
        }
    }

    fun decode(payload: String?): List<ArMarkerRequest> {
        if (payload.isNullOrBlank()) return emptyList()
        val out = mutableListOf<ArMarkerRequest>()
        for (row in payload.split(ROW_SEP)) {
            val parts = row.split(FIELD_SEP)
            // Rows with fewer than five fields have no coordinates and are dropped. This includes
            // a blank row between two newlines.
            if (parts.size < 5) continue
            // A latitude or longitude that is not a number drops only that row, so decoding the
            // rest goes on.
            val lat = parts[3].toDoubleOrNull() ?: continue
            val lng = parts[4].toDoubleOrNull() ?: continue
            out +=
                ArMarkerRequest(
                    id = parts[0],
                    name = parts[1],
                    variant = sanitizeVariant(parts[2]),
                    lat = lat,
                    lng = lng,
                    alt = parts.getOrNull(5)?.toDoubleOrNull(),
                    collectible = parts.getOrNull(6) == "1",
                    belongsToRoute = parts.getOrNull(7) == "1",
                )
        }
        return out
    }

    /**
     * The variant is lowercased and then filtered against the whitelist, so "Find-Me" becomes
     * "findme". If no character is left, the variant becomes "find".
     */
    private fun sanitizeVariant(raw: String): String {
        val cleaned =
            raw
                .lowercase()
                .filter { it in VARIANT_ALLOWED }
        return cleaned.ifEmpty { DEFAULT_VARIANT }
    }
}
