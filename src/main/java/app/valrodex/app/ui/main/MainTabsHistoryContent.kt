/*
 * Shows the account history screen for the finds stat inside a tab's navigation host. Back pops
 * that tab's back stack, history comes from the progress repository, and map requests go to
 * showOnMap. Each callback is remembered against the values it captures, so it keeps its identity
 * across recompositions until one of them changes.
 */
package app.valrodex.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.valrodex.app.ui.account.AccountStat
import app.valrodex.app.ui.account.HistoryScreen
import app.valrodex.core.AppContainer

@Composable
@Suppress("LongMethod")
internal fun MainTabsHistoryContent(
    tabNavController: NavHostController,
    container: AppContainer,
    onRequestOpenRoute: (String) -> Unit,
    onRequestFocusFind: (String) -> Unit,
) {
    HistoryScreen(
        stat = AccountStat.FINDS,
        onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
        loadHistory =
            remember(container) {
                suspend {
                    // A failed Result becomes an empty list, so the screen sees a failed load the
                    // same as having no history.
                    container.progressRepository.history().getOrElse { emptyList() }
                }
            },
        onShowOnMap = remember(onRequestOpenRoute, tabNavController, onRequestFocusFind) {
            { target -> showOnMap(onRequestFocusFind, onRequestOpenRoute, tabNavController, target) }
        },
    )
}
