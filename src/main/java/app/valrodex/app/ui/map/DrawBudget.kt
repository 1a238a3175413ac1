package app.valrodex.app.ui.map

/** Approx GPU draw load. */
data class DrawBudget(
    val markers: Int,
    val vertexFloats: Int,
    val vertices: Int,
    val triangles: Int,
    val drawCalls: Int,
)
