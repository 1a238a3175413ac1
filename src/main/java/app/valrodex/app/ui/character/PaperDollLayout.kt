package app.valrodex.app.ui.character

/** Proportions of the paper-doll figure, in figure units. */
internal object PaperDollLayout {
    const val BODY_HEIGHT = 2.9f
    const val LEG_OUTER_X = 0.4f
    /** Body + legs fill this fraction of the preview diameter. */
    const val CIRCLE_FILL = 0.68f

    fun unit(canvasW: Float, canvasH: Float, circular: Boolean): Float =
        if (circular) {
            // For example, a 400×300 canvas gives 300 × 0.68 / 2.9 ≈ 70.3 per unit.
            minOf(canvasW, canvasH) * CIRCLE_FILL / BODY_HEIGHT
        } else {
            // The width must hold 1.9 units and the height the body plus 0.25 units. The smaller
            // scale wins.
            minOf(canvasW / 1.9f, canvasH / (BODY_HEIGHT + 0.25f))
        }

    fun feetInsideCircle(canvasW: Float, canvasH: Float): Boolean {
        val radius = minOf(canvasW, canvasH) / 2f
        val cx = canvasW / 2f
        val cy = canvasH / 2f
        val unit = unit(canvasW, canvasH, circular = true)
        val topPad = topPad(canvasH, unit)
        // The body is centred vertically, so in circular mode the feet land 1.45 units, or 0.68 of
        // the radius, below centre.
        val feetY = topPad + BODY_HEIGHT * unit
        val leftFoot = cx - LEG_OUTER_X * unit
        val rightFoot = cx + LEG_OUTER_X * unit
        return isInsideCircle(cx, cy, radius, leftFoot, feetY) &&
            isInsideCircle(cx, cy, radius, rightFoot, feetY)
    }

    // Slightly shrunk radius so points on the very edge count as outside.
    private fun isInsideCircle(cx: Float, cy: Float, radius: Float, x: Float, y: Float): Boolean {
        val dx = x - cx
        val dy = y - cy
        return dx * dx + dy * dy <= radius * radius * 0.98f
    }

    fun topPad(canvasH: Float, unit: Float): Float =
        (canvasH - unit * BODY_HEIGHT) / 2f
}
