package app.valrodex.app.ui.map.npc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Поточні плаваючі рядки пучків, які малює [NpcLabelsOverlay].
 */
class NpcLabelsState {
    /**
     * Only assigning a new list notifies readers; changes inside the list are not seen.
     */
    var labels: List<NpcLabelDraw> by mutableStateOf(emptyList())
}
