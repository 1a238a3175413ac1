package app.valrodex.puck3d

/**
 * textureImages are matched by list position; materialTextureIndex -1 selects no texture.
 */
data class PuckScene(
    val meshes: List<PuckMesh>,
    val textureImages: List<ByteArray>,       // image bytes per texture, indexed by PuckMesh.materialTextureIndex
    val animations: List<PuckAnimation>,
    val nodes: List<PuckNode>,
)
