package app.valrodex.app.ui.map.puck3d

/** Tiny screen-space tolerance around x/y overflow; does not affect W-invalid rejection. */
const val MARKER_ON_SCREEN_MARGIN = 1.25f

/**
 * Clip-space visibility for a marker's projected origin. NDC [-1, 1] is exactly
 * 1*W, so [MARKER_ON_SCREEN_MARGIN] scales only that tolerance.
 */
fun markerClipOnScreen(
    mvp: FloatArray,
    margin: Float = MARKER_ON_SCREEN_MARGIN
): Boolean {
    // Anything shorter than a 4x4 matrix counts as off screen.
    if (mvp.size < 16) return false
    // Entries 12..15 are the clip-space x, y, z, w of the model origin in a column-major matrix.
    val x = mvp[12].absolute()
    val y = mvp[13].absolute()
    val w = mvp[15]
    if (x.isInfinite() || x.isNaN() ||
        y.isInfinite() || y.isNaN() ||
        w.isInfinite() || w.isNaN()
    ) return false
    if (w <= 0f) return false
    // With w = 2 and margin 1.25, |x| and |y| up to 2.5 pass, which is NDC 1.25.
    val limit = w * margin
    return x <= limit && y <= limit
}

private fun Float.absolute(): Float = if (this < 0f) -this else this
