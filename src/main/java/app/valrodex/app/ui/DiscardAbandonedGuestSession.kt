/*
 * Suspend function object that asks the auth repository to discard an abandoned guest session and
 * returns the repository's Boolean result unchanged.
 */
package app.valrodex.app.ui

import app.valrodex.core.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class DiscardAbandonedGuestSession(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        container.authRepository.discardAbandonedGuestSession()
}
