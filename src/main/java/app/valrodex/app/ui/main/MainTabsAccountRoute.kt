/*
 * Builds the account tab's root screen from values fixed at construction plus three State holders
 * read at composition time. Each invocation reads integrity, read notification ids and crash
 * reports from those holders, so a change to any of them recomposes the screen with fresh data.
 * Almost every entry pushes a fixed "main/account/..." route onto the tab controller. Opening the
 * active route goes through OpenRouteFunction, and guest upgrade is forwarded unchanged to the
 * caller.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.account.AccountNotifications
import app.valrodex.app.ui.account.AccountScreen
import app.valrodex.app.ui.account.AccountStat
import app.valrodex.app.ui.account.AppNotification
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.crash.StoredCrashReport
import app.valrodex.core.integrity.IntegrityController
import app.valrodex.core.integrity.IntegrityStatus
import app.valrodex.core.model.PlayerCharacter

/**
 * Account tab root screen; its entries navigate to the account sub-routes on [tabNavController].
 */
internal class MainTabsAccountRoute(
    private val container: AppContainer,
    private val appNotifications: List<AppNotification>,
    private val session: SessionSnapshot,
    private val character: PlayerCharacter,
    private val integrityController: IntegrityController,
    private val tabNavController: NavHostController,
    private val onRequestOpenRoute: (String) -> Unit,
    private val onOpenGuestUpgrade: () -> Unit,
    private val integrity: State<IntegrityStatus>,
    private val readNotificationIds: State<Set<String>>,
    private val crashReports: State<List<StoredCrashReport>>,
) {
    /**
     * Reading the .value of integrity, readNotificationIds and crashReports inside this composable
     * subscribes it to those states. Session flags and the character come from constructor values,
     * so they stay as captured until a new route object is built.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // The unread count is recomputed on every composition from the full notification list
            // and the current read-id set, and the crash report badge is just the list's size, so
            // both follow the state without extra caching.
            AccountScreen(
                character = character,
                progressRepository = container.progressRepository,
                integrity = integrity.value,
                onIntegrityRecheck = { integrityController.refreshFromServer(0L) },
                onEditCharacter = { tabNavController.navigate("main/account/character") },
                onOpenSettings = { tabNavController.navigate("main/account/settings") },
                onOpenPacks = { tabNavController.navigate("main/account/packs") },
                onOpenBots = { tabNavController.navigate("main/account/bots") },
                onOpenActiveRoute = remember(onRequestOpenRoute, tabNavController) {
                    // The instance is remembered with both the outer route callback and the tab
                    // controller as keys, so it is rebuilt only when one of them changes.
                    OpenRouteFunction(onRequestOpenRoute, tabNavController)
                },
                onOpenStat = remember(tabNavController) {
                    { stat ->
                        val route = when (stat) {
                            // This when has no else branch and still compiles as an expression, so
                            // it covers every AccountStat value. Adding a value makes it fail to
                            // compile until that value gets a route here.
                            AccountStat.DISTANCE -> "main/account/distance"
                            AccountStat.ROUTES -> "main/account/routes"
                            AccountStat.FINDS -> "main/account/finds"
                        }
                        // For example, tapping the ROUTES stat pushes "main/account/routes" onto
                        // the tab back stack, and back from there returns to this screen.
                        tabNavController.navigate(route)
                    }
                },
                onOpenBadges = { tabNavController.navigate("main/account/badges") },
                onOpenJournal = { tabNavController.navigate("main/account/journal") },
                onOpenBackpack = { tabNavController.navigate("main/account/backpack") },
                unreadCount = AccountNotifications.unreadCount(
                    appNotifications,
                    readNotificationIds.value,
                ),
                onOpenNotifications = remember(tabNavController) {
                    { tabNavController.navigate("main/account/notifications") }
                },
                isAdmin = session.isAdmin,
                crashReportCount = crashReports.value.size,
                onOpenCrashReports = remember(tabNavController) {
                    { tabNavController.navigate("main/account/crash-reports") }
                },
                badgesRepository = container.badgesRepository,
                isGuest = session.isGuest,
                onOpenGuestUpgrade = onOpenGuestUpgrade,
            )
    }
}
