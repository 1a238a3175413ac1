/*
 * Renders the player's profile screen: a draggable character model, the handle, progress stats, an
 * optional active route, recent history events, rewards and action buttons. Stats come from the
 * repository's `stats` flow, collected with lifecycle awareness, so any refresh that updates that
 * flow redraws the rows. The local `loading` and `error` states are written both by the one-time
 * launch effect and by the refresh button. History is kept only in local state and is fetched
 * once, after the first stats refresh has finished. `HistoryRow` turns each event into a title, an
 * optional subtitle and a local time through `formatHistoryTime`.
 */
package app.valrodex.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.app.ui.rewards.RewardsSection
import app.valrodex.ar.character.CharacterModelView
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.model.HistoryEventDto
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.UserStatsDto

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/**
 * Day, month, hour and minute only, with no year; `formatHistoryTime` shares this one instance.
 */
private val historyTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

@Composable
fun ProfileScreen(
    character: PlayerCharacter,
    progressRepository: ProgressRepository,
    onBack: () -> Unit,
    onEditCharacter: () -> Unit,
    onOpenActiveRoute: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val stats by progressRepository.stats.collectAsStateWithLifecycle()
    // Starts true only when no stats exist yet at first composition, so a screen with earlier
    // stats opens without the spinner.
    var loading by remember { mutableStateOf(stats == null) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var history by remember { mutableStateOf<List<HistoryEventDto>>(emptyList()) }
    var historyLoaded by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so this runs once each time the screen enters composition. The history
    // request waits until the stats refresh returns.
    LaunchedEffect(Unit) {
        loading = true
        progressRepository.refreshStats()
            .onFailure { error = it }
            .onSuccess { error = null }
        loading = false
        // A failed history call leaves the list empty; `historyLoaded` is still set, so the
        // section just stays hidden.
        progressRepository.history(30)
            .onSuccess { history = it }
        historyLoaded = true
    }

    Scaffold(topBar = { ValrodexTopBar(stringResource(R.string.profile_title), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Fixed 240 dp card with rounded corners; the clip keeps the model's drawing inside
            // the corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)),
                contentAlignment = Alignment.TopStart,
            ) {
                CharacterModelView(
                    appearance = character.appearance,
                    modifier = Modifier.fillMaxSize(),
                    draggable = true,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(character.handle, style = MaterialTheme.typography.headlineSmall)
                Text(
                    stringResource(R.string.city_warsaw),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The spinner needs both conditions, so a refresh over existing stats keeps showing
            // the old numbers instead of a spinner.
            if (loading && stats == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            // The error text stays shown until a later refresh succeeds.
            error?.let { Text(errorText(it), color = MaterialTheme.colorScheme.error) }

            // Falls back to a default `UserStatsDto` so the three rows render before the first
            // load or after a failed one.
            val s = stats ?: UserStatsDto()
            StatRow(stringResource(R.string.profile_stats_distance), TravelTimeEstimator.formatDistanceMeters(s.totalDistanceMeters))
            StatRow(stringResource(R.string.profile_stats_routes_completed), "${s.routesCompleted}")
            StatRow(stringResource(R.string.profile_stats_finds), "${s.findsCollected}")

            s.activeRun?.let { run ->
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.profile_active_route), style = MaterialTheme.typography.titleMedium)
                // A missing route name is replaced by a generic localized label.
                val name = run.routeName ?: stringResource(R.string.profile_route_fallback_name)
                // With `stopCount` 5 and position 2, the "of" string gets name, 2 and 5; when
                // `stopCount` is null the shorter string gets only name and 2.
                Text(
                    run.stopCount?.let { stringResource(R.string.route_run_progress_of, name, run.currentStopPosition, it) }
                        ?: stringResource(R.string.route_run_progress, name, run.currentStopPosition),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(onClick = { onOpenActiveRoute(run.routeId) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.profile_continue_route))
                }
            }

            // Hidden until the history call has returned, and also when it returned no events.
            if (historyLoaded && history.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.profile_history_title), style = MaterialTheme.typography.titleMedium)
                history.forEach { item -> HistoryRow(item) }
            }

            Spacer(Modifier.height(8.dp))
            RewardsSection()

            Spacer(Modifier.height(8.dp))
            Button(onClick = onEditCharacter, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profile_edit_character))
            }
            // Repeats only the stats refresh, not the history load. The coroutine runs in the
            // screen's remembered scope, so it is cancelled when the screen leaves composition.
            OutlinedButton(onClick = {
                scope.launch {
                    loading = true
                    progressRepository.refreshStats()
                        .onFailure { error = it }
                        .onSuccess { error = null }
                    loading = false
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profile_refresh_stats))
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Label on the left and value on the right, pushed apart by `SpaceBetween`.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun HistoryRow(dto: HistoryEventDto) {
    // Known event type codes map to localized titles; any other code is shown as its raw string.
    val title = when (dto.type) {
        "run_started" -> stringResource(R.string.history_run_started)
        "run_completed" -> stringResource(R.string.history_run_completed)
        "run_abandoned" -> stringResource(R.string.history_run_abandoned)
        "puzzle_failed" -> stringResource(R.string.history_puzzle_failed)
        "route_opened" -> stringResource(R.string.history_route_opened)
        "stop_completed" -> stringResource(R.string.history_stop_completed)
        "find_collected" -> stringResource(R.string.history_find_collected)
        else -> dto.type
    }
    // The point name wins over the route name; with both null, no subtitle line is drawn.
    val sub = dto.pointName ?: dto.routeName
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take all width left over, so the time stays at the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            sub?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        Text(
            formatHistoryTime(dto.occurredAt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Returns an empty string for null or unparseable input, so a bad timestamp shows a blank time
 * instead of failing the row.
 */
private fun formatHistoryTime(iso: String?): String {
    if (iso == null) return ""
    return runCatching {
        // Parses an ISO zoned date-time and moves it to the device's zone. For example, 10:00 with
        // offset Z shows as 12:00 on a device whose zone is two hours ahead.
        ZonedDateTime.parse(iso)
            .withZoneSameInstant(ZoneId.systemDefault())
            .format(historyTimeFormatter)
    }.getOrElse { "" }
}
