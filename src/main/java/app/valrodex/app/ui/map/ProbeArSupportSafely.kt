/*
 * Runs the retrying AR support probe, and returns false if it throws.
 */
package app.valrodex.app.ui.map

private suspend fun MapHomeViewModel.probeArSupportSafely(): Boolean = runCatching { probeArSupport() }.getOrDefault(false)
