/*
 * Holds every argument of mainTabsScreenContent in an object that can be called as a two-argument
 * function. The Compose runtime can then invoke it with only a Composer and an Int, and the stored
 * values fill in the rest.
 */
package app.valrodex.app.ui.main

import androidx.compose.runtime.Composer
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

class MainTabsExternalLambda4(
    val container: AppContainer,
    val character: PlayerCharacter,
    val session: SessionSnapshot,
    val pendingOpenRouteId: String?,
    val onPendingOpenRouteConsumed: () -> Unit,
    val onRequestOpenRoute: (String) -> Unit,
    val pendingFocusBotCode: String?,
    val onPendingFocusBotConsumed: (String) -> Unit,
    val onLogout: () -> Unit,
    val pendingFocusPointId: String?,
    val onRequestFocusPoint: (String) -> Unit,
    val onShowCoop: () -> Unit,
    val onShowRoutes: () -> Unit,
    val onRequestOpenBot: (String) -> Unit,
    val onOpenMap: () -> Unit,
    val bits: Int,
    val bits2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the casts throw ClassCastException. bits and bits2
     * are passed unchanged just before p2, and the result is whatever mainTabsScreenContent
     * returns.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = run {
        mainTabsScreenContent(
            container, character, session,
            pendingOpenRouteId, onPendingOpenRouteConsumed, onRequestOpenRoute, pendingFocusBotCode,
            onPendingFocusBotConsumed, onLogout, pendingFocusPointId, onRequestFocusPoint,
            onShowCoop, onShowRoutes, onRequestOpenBot, onOpenMap, bits, bits2, p1 as Composer,
            p2 as Int
        )
    }
}
