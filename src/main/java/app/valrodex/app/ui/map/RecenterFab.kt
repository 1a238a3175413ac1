/*
 * Supplies the map's recenter control: a location icon tile whose click calls the view model's
 * recenter, the same call the GPS retry action makes.
 */
package app.valrodex.app.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.ar.ui.IconTile

@Composable internal fun RecenterFab(viewModel: MapHomeViewModel) {
    MyLocationTile(onClick = viewModel::recenter)
}

/** The "my location" icon tile. */
@Composable
internal fun MyLocationTile(onClick: () -> Unit) {
    // The description comes from string resources, so screen readers get a localized label.
    IconTile(
        contentDescription = stringResource(R.string.map_my_location),
        painter = rememberVectorPainter(Icons.Filled.MyLocation),
        onClick = onClick,
    )
}
