package app.valrodex.app.ui.character

/** The avatar meshes the app knows. */
object AvatarCatalog {
    /** The single humanoid base mesh every agent wears. */
    const val DefaultMeshId: String = "humanoid_v1"
}
