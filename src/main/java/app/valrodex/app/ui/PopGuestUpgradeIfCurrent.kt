package app.valrodex.app.ui

import androidx.navigation.NavHostController

/** Se a tela de conta (guest_upgrade) for o destino atual, desmonta-a. */
internal suspend fun popGuestUpgradeIfCurrent(navController: NavHostController) {
    // A null destination or any other route leaves the back stack untouched.
    val route = navController.currentDestination?.route
    if (route == Destinations.GuestUpgrade) navController.popBackStack()
}
