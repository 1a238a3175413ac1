/*
 * Holds one scene node's transform parts, default local matrix and child indices; parentIndex
 * defaults to -1.
 */
package app.valrodex.puck3d

data class PuckNode(
    val index: Int,
    val name: String,
    val translation: FloatArray,      // 3
    val rotation: FloatArray,         // 4 quaternion
    val scale: FloatArray,            // 3
    val defaultLocalMatrix: FloatArray, // 16
    val children: IntArray,
    val parentIndex: Int = -1,
)
