package app.valrodex.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** The app's top bar: a title, a back arrow when [onBack] is given, and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ValrodexTopBar(
    title: String,
    onBack: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit = lambda1,
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack, content = lambda2)
            }
        },
        actions = actions,
    )
}
