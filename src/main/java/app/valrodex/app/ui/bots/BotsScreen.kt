/*
 * Loads the NPC bots of one fixed city from the API, pairs each with a distance in meters and
 * lists them nearest first. A tap on a row hands the bot's code to onOpenOnMap. The load runs in a
 * LaunchedEffect keyed on a reload counter and writes the loading, failed and bots state. The when
 * block reads that state to choose between spinner, error with retry, empty text or the list.
 */
package app.valrodex.app.ui.bots

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.network.ValrodexApi
import java.util.Locale

/** The city the map loads its bots for. */
private const val BOTS_CITY = "warsaw"

/**
 * The city's NPC bots, nearest first (from the device's last known fix); a tap opens the bot on
 * the map by its code.
 */
@Composable
fun BotsScreen(
    api: ValrodexApi,
    locationProvider: DeviceLocationProvider,
    onBack: () -> Unit,
    onOpenOnMap: (String) -> Unit,
) {
    // This is only used as the effect key: incrementing it cancels nothing and simply restarts the
    // load.
    var reload by remember { mutableIntStateOf(0) }
    // It starts true so the first frame shows the spinner rather than the empty text.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Each bot is paired with its distance, or null when neither the server nor a device fix gives
    // one.
    var bots by remember { mutableStateOf<List<Pair<NpcBotDto, Double?>>>(emptyList()) }

    // Both flags are reset before each attempt, so a retry shows the spinner again. bots is not
    // cleared, so a failed retry keeps the earlier list in memory.
    LaunchedEffect(reload) {
        loading = true
        failed = false
        // This may be null. The request then sends null coordinates, and no local distance can be
        // computed.
        val here = locationProvider.lastKnown()
        // Any exception from the request becomes failed = true instead of escaping. The server's
        // distanceMeters wins, and otherwise the distance is computed from the fix. Null distances
        // sort as Double.MAX_VALUE, and the stable sort keeps them at the end in server order.
        // Example: 420, null, 1800 becomes 420, 1800, null.
        runCatching { api.bots(city = BOTS_CITY, lat = here?.lat, lng = here?.lng) }
            .onSuccess { response ->
                bots = response.bots
                    .map { bot ->
                        bot to (bot.distanceMeters?.toDouble()
                            ?: here?.let { Geo.distanceMeters(it, LatLng(bot.lat, bot.lng)) })
                    }
                    .sortedBy { it.second ?: Double.MAX_VALUE }
            }
            .onFailure { failed = true }
        // This is cleared after success and after failure alike.
        loading = false
    }

    Scaffold(topBar = { ValrodexTopBar(stringResource(R.string.bots_title), onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: loading is checked before failed, so a retry never shows the
            // old error. Failed is checked before empty.
            when {
                loading -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.bots_loading))
                }
                failed -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.bots_error), color = MaterialTheme.colorScheme.error)
                    Button(onClick = { reload++ }) { Text(stringResource(R.string.bots_retry)) }
                }
                // Reached only after a successful load that returned no bots.
                bots.isEmpty() -> Text(stringResource(R.string.bots_empty), Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Lazy list keys must be unique, so bots sharing a key would make the list
                    // throw. A null distance leaves the trailing slot empty.
                    items(bots, key = { it.first.key }) { (bot, meters) ->
                        ListItem(
                            modifier = Modifier.fillMaxWidth().clickable { onOpenOnMap(bot.code) },
                            leadingContent = { Text(bot.icon, style = MaterialTheme.typography.headlineSmall) },
                            headlineContent = { Text(bot.name) },
                            supportingContent = { Text(stringResource(R.string.bots_row_hint)) },
                            trailingContent = meters?.let { { Text(distanceText(it)) } },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * This is composable because stringResource can only be read during composition. It is called
 * inside the row's trailing content.
 */
@Composable
private fun distanceText(meters: Double): String =
    if (meters < 1000.0) {
        // Below 1000 m the meters are truncated toward zero, so 999.9 shows as 999.
        stringResource(R.string.bots_distance_m, meters.toInt())
    } else {
        // From 1000 m it shows kilometers with one decimal in the default locale's separator. For
        // example, 1260 m becomes 1.3, or 1,3 in a comma locale.
        stringResource(R.string.bots_distance_km, String.format(Locale.getDefault(), "%.1f", meters / 1000.0))
    }
