@file:JvmName("MarkerStyleBudgetKt")

package app.valrodex.app.ui.map

/** Logowanie decyzji układu markerów (diagnostyka stylu mapy). */
internal const val MAP_STYLE_DEBUG_LOG = true
