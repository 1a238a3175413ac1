/*
 * Tabs of the character look editor, each carrying the string resource id used as its label.
 */
package app.valrodex.app.ui.character

import androidx.annotation.StringRes
import app.valrodex.app.R

enum class LookTab(@StringRes val label: Int) {
    Head(R.string.character_look_tab_head),
    Hats(R.string.character_look_tab_hats),
    Upper(R.string.character_look_tab_upper),
    Lower(R.string.character_look_tab_lower),
    Items(R.string.character_look_tab_items),
    Colors(R.string.character_look_tab_colors),
}
