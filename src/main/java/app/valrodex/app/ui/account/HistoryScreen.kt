package app.valrodex.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.core.model.HistoryEventDto

/** Completed routes or collected finds, grouped by day; distance has its own screen. */
@Composable
fun HistoryScreen(
    stat: AccountStat,
    onBack: () -> Unit,
    loadHistory: suspend () -> List<HistoryEventDto>,
    onShowOnMap: (EntryTarget) -> Unit,
) {
    val (titleRes, emptyRes) = when (stat) {
        AccountStat.ROUTES -> R.string.profile_stats_routes to R.string.account_routes_empty
        AccountStat.FINDS -> R.string.profile_stats_finds to R.string.account_finds_empty
        AccountStat.DISTANCE -> R.string.profile_stats_distance to R.string.account_distance_empty
    }
    HistoryDaysScreen(
        title = stringResource(titleRes),
        emptyText = stringResource(emptyRes),
        loadHistory = loadHistory,
        toEntries = { events ->
            when (stat) {
                AccountStat.ROUTES -> AccountHistory.routes(events)
                AccountStat.FINDS -> AccountHistory.finds(events)
                AccountStat.DISTANCE -> emptyList()
            }
        },
        onBack = onBack,
        onShowOnMap = onShowOnMap,
        headline = { it.title },
        detail = { null },
    )
}
