/*
 * Suspends until the deferred Boolean completes, then returns its value or rethrows its failure.
 */
package app.valrodex.app.ui.map

suspend fun awaitProbe(
    probe: kotlinx.coroutines.Deferred<Boolean>,
): Boolean = probe.await()
