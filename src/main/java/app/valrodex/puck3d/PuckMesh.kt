/*
 * Describes one drawable mesh as flat vertex arrays with optional normals, texture coordinates and
 * triangle indices, plus its material settings.
 */
package app.valrodex.puck3d

/**
 * Normals, texCoords and indices may be null; by default the material has no texture, a white base
 * color factor and an alpha cutoff of 0.5.
 */
data class PuckMesh(
    val name: String,
    val positions: FloatArray,            // 3 na wierzchołek
    val normals: FloatArray?,             // 3 na wierzchołek
    val texCoords: FloatArray?,           // 2 na wierzchołek
    val indices: IntArray?,               // trójkąty
    val vertexCount: Int,
    val indexCount: Int,
    val nodeIndex: Int,
    val materialTextureIndex: Int = -1,   // indeks w PuckScene.textureImages; -1 = brak tekstury
    val materialBaseColorFactor: FloatArray = floatArrayOf(1f, 1f, 1f, 1f),
    val materialAlphaMode: Int = 0,
    val materialAlphaCutoff: Float = 0.5f,
    val materialUnlit: Boolean = false,
)
