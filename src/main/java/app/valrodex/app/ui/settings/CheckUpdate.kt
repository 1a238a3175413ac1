/*
 * Asks ApkSelfUpdater for a release newer than the running version and writes the outcome into
 * Compose state: on success the release or null plus a found/none message, on failure only an
 * error string.
 */
package app.valrodex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import app.valrodex.app.BuildConfig
import app.valrodex.app.R
import app.valrodex.app.update.ApkReleaseInfo
import app.valrodex.app.update.ApkSelfUpdater

suspend fun checkUpdate(
    context: Context,
    updateInfo: MutableState<ApkReleaseInfo?>,
    updateMessage: MutableState<String>,
    updateError: MutableState<String>,
    updateBusy: MutableState<Boolean>,
) {
    runCatching { ApkSelfUpdater.fetchLatest(BuildConfig.VERSION_NAME) }
        .onSuccess { release ->
            updateInfo.value = release
            updateMessage.value =
                release?.let {
                    context.getString(R.string.settings_update_found, it.versionName)
                } ?: context.getString(R.string.settings_update_none, BuildConfig.VERSION_NAME)
        }
        .onFailure {
            updateError.value = context.getString(R.string.settings_update_failed)
        }
    // Runs after either outcome, so the busy flag is released whether or not the fetch threw.
    updateBusy.value = false
}
