/*
 * Wraps goTab as a (String) -> Unit for the held controller.
 */
package app.valrodex.app.ui.main

import androidx.navigation.NavHostController

internal class GoTabFunction(
    private val tabNavController: NavHostController,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = run {
        goTab(tabNavController, p1)
        Unit
    }
}
