/*
 * Holds keyframe times and values as flat float arrays, with an interpolation name.
 */
package app.valrodex.puck3d

data class PuckAnimationSampler(
    val times: FloatArray,
    val values: FloatArray,
    val interpolation: String,
)
