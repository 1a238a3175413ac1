/*
 * Downloads the given release while reporting a live percentage, then hands the file to the
 * installer; an exception from either step becomes one shared error message, and the busy flag is
 * cleared afterwards.
 */
package app.valrodex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import app.valrodex.app.R
import app.valrodex.app.update.ApkReleaseInfo
import app.valrodex.app.update.ApkSelfUpdater
import kotlin.ranges.coerceIn

suspend fun installUpdate(
    context: Context,
    info: ApkReleaseInfo,
    updateProgress: MutableState<Int>,
    updateError: MutableState<String>,
    updateBusy: MutableState<Boolean>,
) {
    runCatching {
        // Progress is reported as a percentage only when the total size is known.
        val file = ApkSelfUpdater.download(context, info) { read, total ->
            if (total > 0) updateProgress.value = ((read * 100) / total).toInt().coerceIn(0, 100)
        }
        // Reached only if the download returned a file, so a failed download skips installation.
        ApkSelfUpdater.install(context, file)
    }.onFailure {
        updateError.value = context.getString(R.string.settings_update_failed)
    }
    updateBusy.value = false
}
