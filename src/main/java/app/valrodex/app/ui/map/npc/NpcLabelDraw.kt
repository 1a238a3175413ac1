package app.valrodex.app.ui.map.npc

/** Ein Label, das final gezeichnet wird (liegt auf dem Schirm, bekommt einen Platz). */
data class NpcLabelDraw(
    val code: String,
    val text: String,
    val leftPx: Double,
    val topPx: Double,
    val widthPx: Double,
    val heightPx: Double,
) {
    /**
     * With leftPx 10 and widthPx 40, rightPx is 50. The strict comparisons in overlaps mean edges
     * that only touch do not collide.
     */
    val rightPx: Double get() = leftPx + widthPx

    val bottomPx: Double get() = topPx + heightPx

    /** Grob-Kollision: Achsparallele Boxen schneiden sich (mit optionalem Abstand). */
    fun overlaps(other: NpcLabelDraw, marginPx: Double = 0.0): Boolean =
        leftPx - marginPx < other.rightPx &&
            other.leftPx - marginPx < rightPx &&
            topPx - marginPx < other.bottomPx &&
            other.topPx - marginPx < bottomPx
}
