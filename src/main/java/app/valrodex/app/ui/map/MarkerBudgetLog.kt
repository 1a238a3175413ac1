package app.valrodex.app.ui.map

import android.util.Log

import androidx.compose.runtime.MutableState

import app.valrodex.core.model.NpcBotDto

/** Logs the marker-style budget for the current find clusters and NPC count. */
internal fun logMarkerBudget(
    findPlan: FindMarkersPlan,
    npcBots: MutableState<List<NpcBotDto>>,
) {
    // Every bot in the list counts as mobile, whatever its kind.
    val mobile = npcBots.value.size
    val text = MarkerStyleBudget.describe(clusters = findPlan.clusters.size, mobileNpcs = mobile)
    Log.d("MarkerStyleBudget", text)
}
