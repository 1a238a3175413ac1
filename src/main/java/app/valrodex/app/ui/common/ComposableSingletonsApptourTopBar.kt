/*
 * Holds two reusable composable lambdas: an empty row-scoped slot content and a 28 dp back-arrow
 * icon whose content description comes from a string resource.
 */
package app.valrodex.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R

/**
 * Renders nothing, so it can fill a required RowScope content slot.
 */
internal val lambda1: @Composable RowScope.() -> Unit = { }

internal val lambda2: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back),
        modifier = Modifier.size(28.dp))
}
