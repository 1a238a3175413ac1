/*
 * Chooses the run button label: with no run here it shows the starting string, and with an
 * existing run it shows the completing string.
 */
package app.valrodex.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

@androidx.compose.runtime.Composable
internal fun RowScope.RunButtonText(runHere: app.valrodex.core.model.RouteRunDto?) {
    Text(if (runHere == null) {
        androidx.compose.ui.res.stringResource(app.valrodex.app.R.string.route_starting)
    } else {
        androidx.compose.ui.res.stringResource(app.valrodex.app.R.string.route_completing)
    })
}
