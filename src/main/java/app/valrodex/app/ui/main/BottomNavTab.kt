package app.valrodex.app.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry in the bottom navigation bar. */
data class BottomNavTab(val route: String, val label: String, val icon: ImageVector)
