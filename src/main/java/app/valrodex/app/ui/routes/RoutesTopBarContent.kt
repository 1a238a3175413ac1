/*
 * Builds the routes top bar with a localized title, an optional back handler and an actions row.
 * The actions slot creates a RoutesTopBarActions from the same view model and logout settings, and
 * uses with() to invoke its RowScope extension.
 */
package app.valrodex.app.ui.routes

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar

internal class RoutesTopBarContent(
    private val onBack: (() -> Unit)?,
    private val viewModel: RoutesViewModel,
    private val showLogout: Boolean,
    private val onLoggedOut: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        ValrodexTopBar(
            title = stringResource(R.string.routes_title),
            onBack = onBack,
            actions = {
                with(
                    RoutesTopBarActions(
                        viewModel = viewModel,
                        showLogout = showLogout,
                        onLoggedOut = onLoggedOut,
                    ),
                ) { invoke() }
            },
        )
    }
}
