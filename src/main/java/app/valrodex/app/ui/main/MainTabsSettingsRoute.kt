/*
 * Shows the settings screen with the session and the container's auth repository, progress
 * repository and user settings store. Logout and guest upgrade are passed straight through from
 * the caller, so their behaviour is decided outside this route. Only back is handled here, by
 * popping the tab controller's stack.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.settings.SettingsScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot

/**
 * The session is held as a constructor value, so the screen sees the snapshot given at
 * construction, not later session changes.
 */
internal class MainTabsSettingsRoute(
    private val session: SessionSnapshot,
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val onLogout: () -> Unit,
    private val onOpenGuestUpgrade: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            SettingsScreen(
                session = session,
                authRepository = container.authRepository,
                progressRepository = container.progressRepository,
                userSettingsStore = container.userSettingsStore,
                onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
                onLogout = onLogout,
                onOpenGuestUpgrade = onOpenGuestUpgrade,
            )
    }
}
