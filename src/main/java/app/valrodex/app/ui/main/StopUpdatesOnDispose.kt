/*
 * Disposes an effect by calling the stop callback first and then onStop on the integrity
 * controller.
 */
package app.valrodex.app.ui.main

import androidx.compose.runtime.DisposableEffectResult

import app.valrodex.core.integrity.IntegrityController

internal class StopUpdatesOnDispose(
    private val stopUpdates: () -> Unit,
    private val integrityController: IntegrityController,
) : DisposableEffectResult {
    override fun dispose() {
        stopUpdates()
        integrityController.onStop()
    }
}
