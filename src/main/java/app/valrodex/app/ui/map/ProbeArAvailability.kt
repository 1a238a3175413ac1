/*
 * Runs the model's AR availability check, and counts a thrown exception as false.
 */
package app.valrodex.app.ui.map

fun probeArAvailability(model: MapHomeViewModel): Boolean = runCatching { model.arAvailability() }.getOrDefault(false)
