/*
 * Supplies the notifications destination, showing the list fixed at construction together with the
 * set of ids already read. Reading readNotificationIds.value during composition subscribes this
 * content to that State, so a change to the set recomposes the screen. Mark-read requests go
 * straight to the container's notification store.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.account.AppNotification
import app.valrodex.app.ui.account.NotificationsScreen
import app.valrodex.core.AppContainer

/**
 * Navigation destination content showing the notifications screen.
 */
internal class MainTabsNotificationsDestination(
    private val appNotifications: List<AppNotification>,
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val readNotificationIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val items = appNotifications
        // Read here inside composition rather than captured in the constructor, so updates to the
        // set after construction still reach the screen.
        val readIds = readNotificationIds.value
        val onMarkRead = remember<(Collection<String>) -> Unit>(container) {
            { ids -> container.notificationStore.markRead(ids) }
        }
        val onBack = remember<() -> Unit>(tabNavController) {
            { tabNavController.popBackStack() }
        }
        NotificationsScreen(items = items, readIds = readIds, onMarkRead = onMarkRead, onBack = onBack)
    }
}
