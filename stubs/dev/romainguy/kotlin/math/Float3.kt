// Stand-in for kotlin-math: the three-component vector the scene's positions and rotations use.
package dev.romainguy.kotlin.math

data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
