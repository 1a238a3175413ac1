/*
 * Shows stored crash reports on a tab screen and tries to upload pending reports on opening; the
 * list comes from a caller-owned State, so the screen redraws whenever that state changes.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.account.CrashReportsScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.StoredCrashReport

class CrashReportsRoute(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val crashReports: State<List<StoredCrashReport>>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // При открытии экрана пробуем залить отложенные отчёты.
        LaunchedEffect(Unit) {
            // The Unit key starts the upload once each time the route enters composition, not on
            // recomposition, and its coroutine is cancelled if the route leaves composition.
            container.crashReportRepository.uploadPending()
        }
        CrashReportsScreen(
            reports = crashReports.value,
            onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
        )
    }
}
