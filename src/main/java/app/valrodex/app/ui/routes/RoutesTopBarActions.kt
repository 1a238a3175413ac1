/*
 * Supplies the action buttons for the routes top bar. A refresh icon calls the view model's
 * refresh. Only when showLogout is true, a logout text button also appears, and it passes
 * onLoggedOut to the view model's logout.
 */
package app.valrodex.app.ui.routes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R

internal class RoutesTopBarActions(
    private val viewModel: RoutesViewModel,
    private val showLogout: Boolean,
    private val onLoggedOut: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Remembered per view model, so the click handler keeps its identity across
        // recompositions.
        val refresh = remember(viewModel) { TopBarRefreshReference(viewModel) }
        IconButton(onClick = refresh) {
            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.routes_refresh))
        }
        if (showLogout) {
            // Keyed on both inputs, so a new onLoggedOut callback replaces the stale lambda.
            val logout = remember(viewModel, onLoggedOut) { { viewModel.logout(onLoggedOut) } }
            TextButton(onClick = logout) {
                Text(stringResource(R.string.common_logout))
            }
        }
    }
}
