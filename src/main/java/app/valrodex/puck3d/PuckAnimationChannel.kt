/*
 * Pairs a sampler index with a target node number and target path string.
 */
package app.valrodex.puck3d

data class PuckAnimationChannel(
    val samplerIndex: Int,
    val targetNode: Int,
    val targetPath: String,
)
