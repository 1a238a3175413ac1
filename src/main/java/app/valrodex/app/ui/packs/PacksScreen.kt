/*
 * Compose screen that fetches the latest content pack description once when it enters composition,
 * compares it with the installed pack version and lets the user download it, with file-by-file
 * progress. All screen state lives in remembered variables: the launched effect fills in latest,
 * error and installedVersion, and the button's coroutine drives downloading, progress, error and
 * downloadedVersion. After a fetch or a download, the installed version is re-read from the
 * repository, so the status text and button label follow what the repository reports.
 */
package app.valrodex.app.ui.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.data.PacksRepository
import app.valrodex.core.model.ContentPackDto

import kotlinx.coroutines.launch

/**
 * Kilobytes use integer division, so 1536 gives "1 KB" and 1048575 gives "1023 KB". Megabytes keep
 * one decimal, so 5242880 gives "5.0 MB", with the decimal separator taken from the default
 * locale. Zero and negative values fall into the first branch.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

@Composable
fun PacksScreen(packsRepository: PacksRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var latest by remember { mutableStateOf<ContentPackDto?>(null) }
    // Read synchronously so the offline notice can show on the first frame, before any network
    // result arrives.
    var installedVersion by remember { mutableIntStateOf(packsRepository.installedVersion()) }
    // Starts true so the spinner shows at once, not only after the effect has run.
    var loading by remember { mutableStateOf(true) }
    var downloading by remember { mutableStateOf(false) }
    var progressDone by remember { mutableIntStateOf(0) }
    var progressTotal by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Null means no download has finished since the screen opened or since the last button press.
    var downloadedVersion by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so it runs once per entry into composition. If the fetch fails, latest keeps
    // its old value, which is null on first entry, and only the error is set.
    LaunchedEffect(Unit) {
        loading = true
        packsRepository.latest()
            .onSuccess { latest = it; error = null }
            .onFailure { error = it }
        installedVersion = packsRepository.installedVersion()
        loading = false
    }

    Scaffold(topBar = { ValrodexTopBar(stringResource(R.string.packs_title), onBack) },) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.packs_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (installedVersion > 0) {
                Text(
                    stringResource(R.string.packs_ready_offline, installedVersion),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (loading) CircularProgressIndicator()
            // The error is hidden when an installed pack exists and the latest pack info is
            // unknown, where the offline notice stands in.
            error?.takeIf { installedVersion <= 0 || latest != null }?.let {
                // errorText turns the Throwable into the message shown.
                Text(errorText(it), color = MaterialTheme.colorScheme.error)
            }
            downloadedVersion?.let {
                Text(
                    stringResource(R.string.packs_downloaded, it),
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // The delegated var is copied into a local so it can be smart-cast to non-null. The
            // click coroutine then uses the pack seen at this composition.
            val l = latest
            if (l != null) {
                // A blank pack title falls back to the city_warsaw string.
                Text(
                    l.title.ifBlank { stringResource(R.string.city_warsaw) },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    stringResource(R.string.packs_version_size, l.version, formatBytes(l.byteSize)),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // For a latest version of 3: installed 3 or higher shows installed, installed 2
                // shows update available, and 0 shows not downloaded.
                val statusText = when {
                    installedVersion >= l.version ->
                        stringResource(R.string.packs_installed, installedVersion)
                    installedVersion > 0 ->
                        stringResource(R.string.packs_update_available, installedVersion)
                    else -> stringResource(R.string.packs_not_downloaded)
                }
                Text(statusText, style = MaterialTheme.typography.bodyMedium)
                // The total > 0 check keeps the bar from dividing by zero. It hides the bar until
                // the first progress callback reports a total.
                if (downloading && progressTotal > 0) {
                    LinearProgressIndicator(
                        progress = { progressDone.toFloat() / progressTotal },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(stringResource(R.string.packs_files_progress, progressDone, progressTotal))
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // Setting this disables the button through enabled = !downloading,
                            // which blocks a second download while this one runs.
                            downloading = true
                            error = null
                            downloadedVersion = null
                            // Forcing only when the installed version is already current makes
                            // "download again" actually re-fetch. For example, installed 3 and
                            // latest 3 gives force = true, while installed 2 gives force = false.
                            val wasCurrent = installedVersion >= l.version
                            packsRepository.downloadLatest(force = wasCurrent) { done, total ->
                                progressDone = done
                                progressTotal = total
                            }
                                .onSuccess {
                                    // The installed version is re-read from the repository rather
                                    // than copied from the result, so the status reflects what was
                                    // stored.
                                    installedVersion = packsRepository.installedVersion()
                                    downloadedVersion = it.version
                                }
                                .onFailure { error = it }
                            // This runs after both success and failure, which re-enables the
                            // button.
                            downloading = false
                        }
                    },
                    enabled = !downloading,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        when {
                            // While a download runs, its label wins over the installed-state
                            // labels.
                            downloading -> stringResource(R.string.packs_downloading)
                            installedVersion >= l.version -> stringResource(R.string.packs_download_again)
                            else -> stringResource(R.string.packs_download)
                        },
                    )
                }
            }
            // Leaves space below the button at the end of the scrollable column.
            Spacer(Modifier.height(20.dp))
        }
    }
}
