/*
 * Renders the body of a route bottom sheet in Jetpack Compose, switching between a route overview
 * and a one-stop browser according to the stop index the caller reports as focused.
 * RouteDetailBody holds no state of its own. The focused index lives with the caller and changes
 * only through onFocusedStopChange, so the browse, previous, next and back buttons each request a
 * new index and then wait for recomposition. The run is filtered once, and that filtered value
 * drives the overview's progress line and tour buttons as well as the stop card's completed and
 * next badges. routeMetaChips builds the chips that are joined into the overview subtitle.
 */
package app.valrodex.app.ui.map

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.travelModeLabel
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.RouteRunDto
import app.valrodex.core.model.RouteStopDto
import app.valrodex.core.settings.TravelMode

/**
 * Route detail body for the bottom sheet. Shows the overview (title, stats,
 * navigation and tour actions) when no stop is focused; "Browse stops" flips
 * to a one-stop-at-a-time view with previous/next buttons.
 */
@Composable
fun RouteDetailBody(
    route: RouteDto,
    focusedStop: Int?,
    travelMode: TravelMode,
    isNavigating: Boolean = false,
    approachLoading: Boolean = false,
    showHeader: Boolean = true,
    showNavigation: Boolean = true,
    showTourActions: Boolean = true,
    run: RouteRunDto? = null,
    canStart: Boolean = false,
    isFinished: Boolean = false,
    onNavigate: () -> Unit = {},
    onCancelNavigate: () -> Unit = {},
    onStartTour: () -> Unit = {},
    onCompleteStop: () -> Unit = {},
    onSolvePuzzle: () -> Unit = {},
    onAbandonTour: () -> Unit = {},
    onFocusedStopChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val stops = route.stops
    // A run for a different route, or one whose status is not exactly "active", becomes null here,
    // so every later check treats the route as having no tour in progress.
    val activeRun = run?.takeIf { it.routeId == route.id && it.status == "active" }

    Column(modifier = modifier.fillMaxWidth()) {
        // A null focus shows the overview; any non-null index, even one outside the list, shows
        // the stop view instead.
        when (focusedStop) {
            // Browsing always opens at index 0 and does nothing when the route has no stops, so
            // the overview never requests a focus it cannot show.
            null -> RouteOverview(
                route = route,
                travelMode = travelMode,
                isNavigating = isNavigating,
                approachLoading = approachLoading,
                showHeader = showHeader,
                showNavigation = showNavigation,
                showTourActions = showTourActions,
                run = activeRun,
                canStart = canStart,
                isFinished = isFinished,
                onNavigate = onNavigate,
                onCancelNavigate = onCancelNavigate,
                onStartTour = onStartTour,
                onCompleteStop = onCompleteStop,
                onSolvePuzzle = onSolvePuzzle,
                onAbandonTour = onAbandonTour,
                onBrowseStops = {
                    if (stops.isNotEmpty()) onFocusedStopChange(0)
                },
            )
            else -> {
                // A non-null focus can still arrive for an empty route, so this branch shows a
                // message and a way back instead of indexing into an empty list.
                if (stops.isEmpty()) {
                    Text(
                        stringResource(R.string.route_no_stops),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(
                        onClick = { onFocusedStopChange(null) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 20.dp),
                    ) { Text(stringResource(R.string.route_back_to_route)) }
                } else {
                    // Clamps a stale or out-of-range focus into the list: with 5 stops, a focus of
                    // 7 shows index 4 and a focus of -1 shows index 0.
                    val idx = focusedStop.coerceIn(0, stops.lastIndex.coerceAtLeast(0))
                    val stop = stops[idx]
                    // A stop counts as completed when any entry in the active run's completed list
                    // has the same point id; with no active run the result is false.
                    val completed = activeRun?.completedStops?.any { it.pointId == stops[idx].point.id } ?: false
                    // The next badge compares the stop's own position field with the run's current
                    // position, not the list index, so the two numbering schemes need not agree.
                    val nextStop = activeRun != null && stop.position == activeRun.currentStopPosition
                    // The callbacks use the clamped idx. From a focus of 7 clamped to 4, previous
                    // requests 3, and next requests nothing because 4 is already the last index.
                    // The card's back button clears the focus, which returns to the overview.
                    StopBrowseCard(
                        stop = stop,
                        index = idx,
                        count = stops.size,
                        isCompleted = completed,
                        isNext = nextStop,
                        onPrevious = { if (idx > 0) onFocusedStopChange(idx - 1) },
                        onNext = { if (idx < stops.lastIndex) onFocusedStopChange(idx + 1) },
                        onComplete = { onFocusedStopChange(null) },
                    )
                }
            }
        }
    }
}

/**
 * Emits straight into the caller's Column because it is a ColumnScope extension. Sections appear
 * in a fixed order: header, progress line, navigation, tour actions, description, browse and
 * share. Each section has its own spacing.
 */
@Composable
private fun ColumnScope.RouteOverview(
    route: RouteDto,
    travelMode: TravelMode,
    isNavigating: Boolean,
    approachLoading: Boolean,
    showHeader: Boolean,
    showNavigation: Boolean,
    showTourActions: Boolean,
    run: RouteRunDto?,
    canStart: Boolean,
    isFinished: Boolean,
    onNavigate: () -> Unit,
    onCancelNavigate: () -> Unit,
    onStartTour: () -> Unit,
    onCompleteStop: () -> Unit,
    onSolvePuzzle: () -> Unit,
    onAbandonTour: () -> Unit,
    onBrowseStops: () -> Unit,
) {
    val stops = route.stops
    if (showHeader) {
        Text(route.name, style = MaterialTheme.typography.headlineSmall)
        // Chips A, B and C join as "A · B · C". When no chip is produced the string is blank, so
        // the fallback subtitle shows instead, with the route's city or "warsaw" when the city is
        // null.
        val meta = routeMetaChips(route, travelMode).joinToString(" · ")
        val subtitle = meta.ifBlank {
            stringResource(R.string.route_fallback_subtitle, route.city ?: "warsaw")
        }
        Text(
            subtitle,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
    }
    if (run != null) {
        Spacer(Modifier.height(10.dp))
        // Shows the position together with the total when the run has a stop count, and the
        // position alone otherwise.
        Text(
            run.stopCount?.let {
                stringResource(R.string.route_in_progress_stop_of, run.currentStopPosition, it)
            } ?: stringResource(R.string.route_in_progress_stop, run.currentStopPosition),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
    if (showNavigation) {
        Spacer(Modifier.height(16.dp))
        // While navigating, the only action is to stop. Otherwise the navigate button is disabled
        // while the approach is loading, and its label changes to say so.
        if (isNavigating) {
            OutlinedButton(
                onClick = onCancelNavigate,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.map_stop_navigation)) }
        } else {
            Button(
                onClick = onNavigate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !approachLoading,
            ) {
                Text(
                    if (approachLoading) {
                        stringResource(R.string.route_computing_approach)
                    } else {
                        stringResource(R.string.route_navigate)
                    },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    } else {
        // When navigation is hidden, this single 12 dp gap takes the place of the 16 dp and 8 dp
        // spacers around the button.
        Spacer(Modifier.height(12.dp))
    }
    if (showTourActions) {
        TourActions(
            run = run,
            canStart = canStart,
            isFinished = isFinished,
            onStartTour = onStartTour,
            onCompleteStop = onCompleteStop,
            onSolvePuzzle = onSolvePuzzle,
            onAbandonTour = onAbandonTour,
        )
        Spacer(Modifier.height(8.dp))
    }
    // The description appears only when it is non-null and non-blank. orEmpty only satisfies the
    // nullable type, because blank and null were already excluded.
    if (!route.description.isNullOrBlank()) {
        Text(route.description.orEmpty(), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
    }
    // The browse button appears only when there are stops to page through, and its label carries
    // their count.
    if (stops.isNotEmpty()) {
        OutlinedButton(
            onClick = onBrowseStops,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 8.dp),
        ) {
            Text(stringResource(R.string.route_browse_stops, stops.size))
        }
    }
    ShareRouteButton(route)
}

/**
 * Shares a plain-text message, made of the route name and its share link, through the system
 * chooser. The text is resolved during composition because stringResource cannot be called inside
 * the non-composable click lambda.
 */
@Composable
private fun ShareRouteButton(route: RouteDto, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val text = stringResource(R.string.route_share_message, route.name, routeShareUrl(route.id))
    OutlinedButton(
        onClick = {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(intent, null))
        },
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 16.dp),
    ) {
        Text(stringResource(R.string.route_share))
    }
}

/**
 * Picks tour controls from run, isFinished and canStart. Without a run it shows a disabled
 * completed button, a start button, or a hint. With a run it shows a disabled completed button, a
 * complete-stop button, or a hint, followed by puzzle and abandon buttons that turn disabled once
 * isFinished is true. isFinished is checked before canStart in both branches, so a finished tour
 * never offers start or complete even when canStart is true. With a run, canStart gates completing
 * the current stop rather than starting.
 */
@Composable
fun TourActions(
    run: RouteRunDto?,
    canStart: Boolean,
    isFinished: Boolean,
    onStartTour: () -> Unit,
    onCompleteStop: () -> Unit,
    onSolvePuzzle: () -> Unit,
    onAbandonTour: () -> Unit,
) {
    if (run == null) {
        if (isFinished) {
            // A disabled button serves as a status label here, so its empty click handler can
            // never fire.
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
            ) { Text(stringResource(R.string.route_tour_completed)) }
        } else if (canStart) {
            Button(
                onClick = onStartTour,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.route_start)) }
        } else {
            Text(
                stringResource(R.string.route_start_hint),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else {
        if (isFinished) {
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
            ) { Text(stringResource(R.string.route_tour_completed)) }
        } else if (canStart) {
            Button(
                onClick = onCompleteStop,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.route_complete_stop)) }
        } else {
            Text(
                stringResource(R.string.route_complete_hint),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onSolvePuzzle,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isFinished,
        ) { Text(stringResource(R.string.route_puzzle)) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onAbandonTour,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isFinished,
        ) { Text(stringResource(R.string.route_abandon)) }
    }
}

/**
 * Lays out a header row with previous and next arrows, disabled at the first and last stop, around
 * a 1-based counter: index 0 of 5 reads as 1 of 5. The completed badge takes precedence over the
 * next badge. Below the header the stop's details sit in a scrolling box, then comes a back
 * button.
 */
@Composable
private fun StopBrowseCard(
    stop: RouteStopDto,
    index: Int,
    count: Int,
    isCompleted: Boolean,
    isNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onPrevious, enabled = index > 0) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.stop_prev))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.stop_counter, index + 1, count),
                    style = MaterialTheme.typography.labelLarge,
                )
                if (isCompleted) {
                    Text(
                        stringResource(R.string.stop_completed),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else if (isNext) {
                    Text(
                        stringResource(R.string.stop_is_next),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            IconButton(onClick = onNext, enabled = index < count - 1) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, stringResource(R.string.stop_next))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Capping the height at 220 dp and scrolling inside it keeps a long description or long
        // notes from stretching the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stop.point.name, style = MaterialTheme.typography.titleLarge)
            if (!stop.point.description.isNullOrBlank()) {
                Text(stop.point.description.orEmpty(), style = MaterialTheme.typography.bodyLarge)
            }
            // Notes render only when they are present and non-blank, so an empty notes field adds
            // no empty text row.
            stop.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Text(notes, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // RouteDetailBody passes a callback that clears the focus, so despite its parameter name
        // this button returns to the overview.
        OutlinedButton(
            onClick = onComplete,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 16.dp),
        ) { Text(stringResource(R.string.route_back_to_route)) }
    }
}

/**
 * Builds up to three labels: stop count, formatted distance and estimated minutes with the travel
 * mode. It is composable because it resolves string resources, so it can run only during
 * composition.
 */
@Composable
fun routeMetaChips(route: RouteDto, travelMode: TravelMode): List<String> = buildList {
    // Prefers the route's declared stopCount and falls back to the list size, but an empty list
    // gives null. So stopCount null with 3 stops gives 3, while stopCount null with no stops gives
    // no chip. This value, possibly null, is also passed to the minutes estimate.
    val stops = route.stopCount ?: route.stops.size.takeIf { it > 0 }
    stops?.let { add(stringResource(R.string.route_meta_stops, it)) }
    route.distanceMeters?.let { add(TravelTimeEstimator.formatDistanceMeters(it)) }
    // The minutes chip is added only when the estimator returns a non-null value from the
    // distance, duration, mode, stored estimate and stop count given to it.
    TravelTimeEstimator.minutes(
        route.distanceMeters,
        route.durationSeconds,
        travelMode,
        route.estimatedMinutes,
        stops,
    )?.let { add(stringResource(R.string.route_meta_minutes, it, travelModeLabel(travelMode))) }
}
