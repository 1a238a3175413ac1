/*
 * Reports whether value differs from chwila; equal values give false.
 */
package app.valrodex.app.ui.map

internal suspend fun isChangedFrom(value: Long, chwila: Long): Boolean {
  return value != chwila;
}
