/*
 * Shows an End button whose tap calls the view model's stopNavigation.
 */
package app.valrodex.app.ui.map

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun StopNavigationFab(viewModel: MapHomeViewModel) {
    // Uses the error container color pair, where the navigate button uses primary.
    FloatingActionButton(onClick = viewModel::stopNavigation, containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer) { Text("End") }
}
