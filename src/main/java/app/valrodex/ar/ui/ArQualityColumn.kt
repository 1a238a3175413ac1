package app.valrodex.ar.ui

/**
 * Fixed display order for the quality column, never sorted by severity, so the
 * column does not shuffle between [ArQualityLevel] recomputes.
 */
object ArQualityColumn {
    /** The display order: GPS -> VPS -> heading, fixed. */
    val Order: List<ArQualityKind> = listOf(
        ArQualityKind.GPS,
        ArQualityKind.VPS,
        ArQualityKind.HEADING,
    )

    /** Visible indicators in the fixed [Order] (never severity-sorted). */
    fun visible(
        chips: Map<ArQualityKind, ArQualityChip>,
        scanningGracePassed: Boolean = false,
    ): List<ArQualityKind> = Order.filter { kind ->
        chips[kind]?.isVisible(scanningGracePassed) == true
    }
}
