package app.valrodex.core.character

/** One box of a prop: centre (cx, cy, cz) and size (sx, sy, sz). */
data class PropBox(
    val cx: Float, val cy: Float, val cz: Float,
    val sx: Float, val sy: Float, val sz: Float,
    val zone: String = "crown",
    val hide: String? = null,
    val color: String? = null,
)
