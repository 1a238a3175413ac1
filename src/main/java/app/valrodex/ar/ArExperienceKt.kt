/*
 * Factory for the default ARCore experience; each call builds a new instance.
 */
@file:JvmName("ArExperienceKt")

package app.valrodex.ar

fun createDefaultArExperience(): ArExperience = ArCoreGeospatialExperience()
