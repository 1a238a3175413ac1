package app.valrodex.app.ui.map

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Czeka na pierwszą wartość zegara różną od [chwila].
 */
suspend fun clockFirstTick(zegarSwiatla: Flow<Long>, chwila: Long): Long {
  // If the flow completes with no differing value, first throws NoSuchElementException.
  return zegarSwiatla.first { it != chwila }
}
