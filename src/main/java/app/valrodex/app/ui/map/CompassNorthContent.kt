package app.valrodex.app.ui.map

import androidx.compose.runtime.Composable

@Composable
internal fun CompassNorthContent(session: MapPuckSession) {
  // A click first marks the user as moved, then sets northRequest on the session.
  val onClick: () -> Unit = {
    session.onUserMoved()
    session.northRequest = true
  }
  CompassNorthButton(onClick)
}
