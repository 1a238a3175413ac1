/*
 * Pushes the share-position choice to the server and, if that fails, writes the opposite value to
 * the local settings store and sets an error message.
 */
package app.valrodex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import app.valrodex.app.R
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.settings.UserSettingsStore

suspend fun toggleVisibility(
    progressRepository: ProgressRepository,
    enabled: Boolean,
    userSettingsStore: UserSettingsStore,
    context: Context,
    visibilityError: MutableState<String>,
) {
    // Success does nothing further here, and this function touches no busy flag.
    progressRepository.setSharePosition(enabled)
        .onFailure {
            // Revert the local setting when the server rejects the change.
            userSettingsStore.setSharePosition(!enabled)
            visibilityError.value = context.getString(R.string.settings_visibility_error)
        }
}
