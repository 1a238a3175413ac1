/*
 * Caches a route for AR and bumps arRouteVersion only when the cache changed.
 */
package app.valrodex.app.ui.map

import app.valrodex.core.model.RouteDto

fun MapHomeViewModel.applyArSelectedRoute(dto: RouteDto) {
    val changed = arRouteCache.remember(dto)
    if (changed) arRouteVersion++
}
