package app.valrodex.app.ui.map

/**
 * Minimalny DTO pojedynczego znaleziska na mapie na potrzeby
 * klastrowania. Niemutowalny.
 */
data class FindPoint(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
)
