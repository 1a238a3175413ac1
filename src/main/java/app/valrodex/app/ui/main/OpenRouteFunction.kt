/*
 * Wraps openRouteOnMap as a (String) -> Unit, with the route-open callback and controller fixed in
 * advance. The argument passed in is the route id.
 */
package app.valrodex.app.ui.main

import androidx.navigation.NavHostController

internal class OpenRouteFunction(
    private val onRequestOpenRoute: (String) -> Unit,
    private val tabNavController: NavHostController,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = run {
        openRouteOnMap(onRequestOpenRoute, tabNavController, p1)
        Unit
    }
}
