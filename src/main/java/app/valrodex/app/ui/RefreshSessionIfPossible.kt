/*
 * Suspend function object that calls refreshIfPossible on the auth repository only when the token
 * store currently holds a session; with a null session it does nothing.
 */
package app.valrodex.app.ui

import app.valrodex.core.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class RefreshSessionIfPossible(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (container.tokenStore.session.value != null) {
            container.authRepository.refreshIfPossible()
        }
    }
}
