package app.valrodex.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.ar.ui.CompassNeedle
import app.valrodex.ar.ui.IconTile

@Composable
internal fun CompassNorthContent(session: MapPuckSession) {
  // A click first marks the user as moved, then sets northRequest on the session.
  val onClick: () -> Unit = {
    session.onUserMoved()
    session.northRequest = true
  }
  CompassNorthButton(onClick)
}

/** The compass face inside the map's compass ornament; a tap asks for north. */
@Composable
internal fun CompassNorthButton(onClick: () -> Unit) {
  IconTile(contentDescription = stringResource(R.string.map_compass_north), onClick = onClick) {
    CompassNeedle()
  }
}
