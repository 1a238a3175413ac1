package app.valrodex.app.ui.map

import android.content.Context

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.valrodex.app.R
import app.valrodex.core.navigation.ExternalNavigation
import app.valrodex.core.settings.UserSettings

/**
 * The button stays visible and clickable at all times; a tap while the target or its label is
 * still null just does nothing.
 */
@Composable internal fun NavigationFab(
    settings: State<UserSettings>,
    approachTarget: NavTarget?,
    approachTargetLabel: String?,
    viewModel: MapHomeViewModel,
    context: Context,
    navChooserTitle: String,
) {
    FloatingActionButton(
        onClick = {
            // Only hand off to an external navigation app once a target and its label are known
            if (approachTarget != null && approachTargetLabel != null) {
                context.openExternalNavigation(navChooserTitle, viewModel, settings.value, approachTarget, approachTargetLabel)
            }
        },
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    ) { Text(stringResource(R.string.route_navigate)) }
}

/**
 * Hands the way to [target] over to an external navigation app (through a chooser, in the
 * travel mode of [settings]); when no app can take it, the map says so.
 */
internal fun Context.openExternalNavigation(
    chooserTitle: String?,
    viewModel: MapHomeViewModel,
    settings: UserSettings,
    target: NavTarget,
    label: String,
) {
    val opened = ExternalNavigation.openTurnByTurn(
        context = this,
        lat = target.lat,
        lng = target.lng,
        label = label,
        travelMode = settings.travelMode,
        chooserTitle = chooserTitle.orEmpty(),
    )
    if (!opened) viewModel.mapError = MapMessage.NoExternalNavigationApp
}
