package app.valrodex.app.ui.character

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.valrodex.ar.character.CharacterModelView
import app.valrodex.core.model.CharacterAppearance

/** A small, fixed 3D view of the character (the account hub's avatar). */
@Composable
fun CharacterPreview3d(appearance: CharacterAppearance, size: Dp) {
    CharacterModelView(appearance = appearance, modifier = Modifier.size(size), draggable = false)
}
