package app.valrodex.ar

/**
 * The user's leg-garment colors as ARGB ints.
 */
internal data class ArLegColors(
    val pants: Int,
    val shoe: Int,
    val sole: Int,
) {
    companion object {
        /** Default leg colors, used when any decoded color is missing or zero. */
        val FALLBACK = ArLegColors(pants = 0xFF3D5A80.toInt(), shoe = 0xFF2B2B2B.toInt(), sole = 0xFFEEEEEE.toInt())

        fun decode(pants: Int?, shoe: Int?, sole: Int?): ArLegColors {
            if (pants == null || shoe == null || sole == null) return FALLBACK
            // Zero counts as missing, and one bad value replaces all three, so decoded colors
            // never mix with FALLBACK.
            if (pants == 0 || shoe == 0 || sole == 0) return FALLBACK
            return ArLegColors(pants, shoe, sole)
        }
    }
}
