/*
 * Re-checks the proximity gates every 1.5 s until the calling coroutine is cancelled.
 */
package app.valrodex.app.ui.map

suspend fun MapHomeViewModel.runProximityGateLoop(keys: ProximityKeys) {
    while (true) {
        updateProximityGates()
        kotlinx.coroutines.delay(1500L)
    }
}
