/*
 * Picks a button label from one flag: while approachLoading is true it shows the
 * computing-approach string, otherwise the navigate string.
 */
package app.valrodex.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

@androidx.compose.runtime.Composable
internal fun RowScope.ApproachButtonText(approachLoading: Boolean) {
    Text(if (approachLoading) {
        androidx.compose.ui.res.stringResource(app.valrodex.app.R.string.route_computing_approach)
    } else {
        androidx.compose.ui.res.stringResource(app.valrodex.app.R.string.route_navigate)
    })
}
