/*
 * Builds the routes tab from RoutesViewModel.uiState. The screen keeps both the collected State
 * and its current value and wraps the view model's actions in objects remembered per view model.
 * It passes these to the search field, the radius chips and a pull-to-refresh area. That area
 * shows exactly one content, chosen in a fixed order: first load, error, no search match, no
 * location, nothing fetched, nothing nearby, then the card list. RoutesList adds a count summary
 * above the cards, and a show-all footer when the nearby filter hides routes.
 */
package app.valrodex.app.ui.routes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.settings.UserSettingsStore

/**
 * The routes tab: search, nearby radius chips, the card list (nearest first), and the loading,
 * error, no-location and empty states. The logout action sits behind [showDebugMenu].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutesScreen(
    viewModel: RoutesViewModel,
    onBack: (() -> Unit)?,
    onOpenSettings: () -> Unit,
    onOpenRouteOnMap: (String) -> Unit,
    showDebugMenu: Boolean,
    onLogout: () -> Unit,
) {
    // The State object is kept beside its value: the value drives this screen, while the State
    // itself goes to the list's item content.
    val stateDelegate = viewModel.uiState.collectAsState()
    val state = stateDelegate.value
    // With the view model as key, each action object keeps one identity across recompositions. It
    // is rebuilt only when a different view model comes in.
    val setQuery = remember(viewModel) { SetQueryReference(viewModel) }
    val setRadiusKm = remember(viewModel) { SetRadiusKmReference(viewModel) }
    val showAll = remember(viewModel) { ShowAllTemporarilyReference(viewModel) }
    val showAllFromEmpty = remember(viewModel) { ShowAllTemporarilyFromEmptyReference(viewModel) }
    val showAllFromError = remember(viewModel) { ShowAllTemporarilyFromErrorReference(viewModel) }
    val listRefresh = remember(viewModel) { ListRefreshReference(viewModel) }
    val topBar = remember(onBack, viewModel, showDebugMenu, onLogout) {
        RoutesTopBarContent(onBack, viewModel, showDebugMenu, onLogout)
    }

    Scaffold(topBar = { topBar() }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = state.query,
                onValueChange = setQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                label = { Text(stringResource(R.string.routes_search_hint)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // Clearing sends an empty query, which also lets the radius chips come
                        // back, since they need a blank query.
                        IconButton(onClick = { setQuery("") }) {
                            Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.routes_search_clear))
                        }
                    }
                },
            )
            // Kept while showing all, so a radius chip brings the nearby filter back.
            if ((state.nearbyEnabled || state.showingAllOverride) && state.query.isBlank()) {
                // The chips are hidden while searching. They are also hidden when the nearby
                // filter is off and no show-all override is active.
                RadiusChips(state, setRadiusKm, showAll, onOpenSettings)
            }
            // The pull indicator spins only when a load runs over a non-empty list. A load over an
            // empty list takes the centred progress branch below, so the two never show at once.
            PullToRefreshBox(
                isRefreshing = state.isLoading && state.routes.isNotEmpty(),
                onRefresh = listRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Copied to a local so the null check below lets errorText take it as non-null.
                val error = state.error
                // The first matching branch wins. A load over an empty list shows the spinner even
                // if an error is set, and an error hides a failed search's no-match message.
                when {
                    state.isLoading && state.routes.isEmpty() ->
                        Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
                    error != null -> RoutesMessage(
                        title = null,
                        body = errorText(error),
                    ) {
                        Button(onClick = listRefresh) { Text(stringResource(R.string.common_retry)) }
                        // Besides retrying, the error state offers the whole list through its own
                        // show-all action.
                        OutlinedButton(onClick = showAllFromError) { Text(stringResource(R.string.routes_show_all_button)) }
                    }
                    state.routes.isEmpty() && state.query.isNotBlank() ->
                        RoutesMessage(title = null, body = stringResource(R.string.routes_search_none))
                    // Missing location is checked after the search case, so a search with no match
                    // still reports no match when the location is missing.
                    state.locationMissing -> RoutesMessage(
                        title = stringResource(R.string.routes_no_location_title),
                        body = stringResource(R.string.routes_no_location_body),
                    ) {
                        Button(onClick = showAllFromEmpty) { Text(stringResource(R.string.routes_show_all_button)) }
                        OutlinedButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings_title)) }
                    }
                    // With zero routes fetched, the general empty message shows without the
                    // show-all button that the nearby-empty branch offers.
                    state.totalFetched == 0 -> RoutesMessage(title = null, body = stringResource(R.string.routes_empty))
                    // Reached when routes were fetched but none pass the filter, for example 12
                    // fetched and 0 shown. Show all is then offered.
                    state.routes.isEmpty() -> RoutesMessage(
                        title = stringResource(R.string.routes_empty_nearby_title),
                        body = stringResource(R.string.routes_empty_nearby_body),
                    ) {
                        Button(onClick = showAllFromEmpty) { Text(stringResource(R.string.routes_show_all_button)) }
                    }
                    else -> RoutesList(state, stateDelegate, onOpenRouteOnMap, showAll)
                }
            }
        }
    }
}

/**
 * One filter chip per preset radius plus an all chip, with the settings button at the end of the
 * row.
 */
@Composable
private fun RadiusChips(
    state: RoutesUiState,
    setRadiusKm: (Int) -> Unit,
    showAll: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.routes_nearby_filter), style = MaterialTheme.typography.labelLarge)
        LazyRow(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A preset chip is selected only when no show-all override is active and its value
            // equals the current radius. Under the override, only the all chip is selected.
            items(UserSettingsStore.RADIUS_PRESETS_KM) { km ->
                FilterChip(
                    selected = !state.showingAllOverride && state.radiusKm == km,
                    onClick = { setRadiusKm(km) },
                    label = { Text(stringResource(R.string.routes_radius_km, km)) },
                )
            }
            item {
                FilterChip(
                    selected = state.showingAllOverride,
                    onClick = showAll,
                    label = { Text(stringResource(R.string.routes_radius_all)) },
                )
            }
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings_title))
        }
    }
}

@Composable
private fun RoutesList(
    state: RoutesUiState,
    stateDelegate: State<RoutesUiState>,
    onOpenRouteOnMap: (String) -> Unit,
    showAll: () -> Unit,
) {
    val routes = state.routes
    // The first card is the nearest only when the list is sorted by a known distance.
    val nearestId = routes.firstOrNull()?.takeIf { it.distanceMeters != null }?.route?.id
    // The item content is rebuilt only when the routes, the nearest id, the open callback or the
    // State object changes.
    val itemsContent = remember(routes, nearestId, onOpenRouteOnMap, stateDelegate) {
        RoutesItemsContent(routes, nearestId, onOpenRouteOnMap, stateDelegate)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The summary pairs the plural route count with one note, and showing all takes precedence
        // over nearest. For example, 5 routes, no override and a first route with a distance give
        // the count and the nearest note. With neither, only the count shows.
        item(contentType = "summary") {
            val summary = when {
                state.showingAllOverride -> stringResource(R.string.routes_showing_all)
                nearestId != null -> stringResource(R.string.routes_summary_nearest)
                else -> null
            }
            Text(
                listOfNotNull(pluralStringResource(R.plurals.routes_items_count, routes.size, routes.size), summary)
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Keys are route ids, so a card keeps its item state when the list reorders. The ids must
        // therefore be unique within the list.
        items(
            count = routes.size,
            key = RoutesItemsKey({ it.route.id }, routes),
            contentType = RoutesItemsContentType(RoutesItemsDefaultKey, routes),
        ) { index ->
            with(itemsContent) { invoke(index) }
        }
        // Footer: the nearby filter hides some routes, so offer the whole list.
        if (state.nearbyEnabled && state.query.isBlank() && state.totalFetched > routes.size) {
            // For example, with 20 routes fetched, 7 in range and no query, the footer shows. Once
            // a search is typed, it stays hidden.
            item(contentType = "footer") {
                TextButton(onClick = showAll, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.routes_show_all_button))
                }
            }
        }
    }
}

/**
 * Centred message used by every empty and error state. The title is optional and the actions
 * default to nothing.
 */
@Composable
private fun RoutesMessage(
    title: String?,
    body: String,
    actions: @Composable () -> Unit = {},
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        actions()
    }
}
