package app.valrodex.app.ui.map

import androidx.compose.runtime.Composable

@Composable internal fun RecenterFab(viewModel: MapHomeViewModel) {
    // Does the same recenter as the GPS overlay's Recenter action, shown as a location tile.
    MyLocationTile(onClick = viewModel::recenter)
}
