package app.valrodex.ar

/**
 * Demande AR « marqueur », la représentation pivot vers le rendu SceneView,
 * SANS aucune dépendance au SceneView (ni Filament).
 */
data class ArMarkerRequest(
    val id: String,
    val name: String,
    /** Variante de modele, ex. "find" / "route_start". */
    val variant: String,
    val lat: Double,
    val lng: Double,
    /** Altitude optionnelle. */
    val alt: Double? = null,
    val collectible: Boolean = false,
    val belongsToRoute: Boolean = false,
) {
    /**
     * Chemin du `.glb` embarqué (`markers/<variant>.glb`).
     */
    val modelAssetPath: String
        get() = "markers/$variant.glb"

    /**
     * Must match the "markers" prefix written directly in modelAssetPath, e.g. variant "find"
     * gives "markers/find.glb".
     */
    companion object {
        /** Dossier d'assets contenant les `.glb` des marqueurs. */
        const val ASSET_DIR = "markers"
    }
}
