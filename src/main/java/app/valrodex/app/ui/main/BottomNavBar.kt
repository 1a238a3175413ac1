/*
 * Draws a Material navigation bar with one item per tab, in list order. An item is selected when
 * its route equals selectedRoute, and a tap only reports that tab's route; the caller changes the
 * selection.
 */
package app.valrodex.app.ui.main

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The main section's bottom navigation. */
object BottomNavBar {
    @Composable
    fun Bar(
        items: List<BottomNavTab>,
        selectedRoute: String,
        onSelect: (String) -> Unit,
    ) {
        NavigationBar {
            items.forEach { tab ->
                NavigationBarItem(
                    selected = tab.route == selectedRoute,
                    onClick = { onSelect(tab.route) },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(tab.label) },
                )
            }
        }
    }
}
