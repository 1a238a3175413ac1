/*
 * Wraps Material 3's ModalBottomSheet with fixed content padding, and opens it fully expanded with
 * no half-height stop.
 */
package app.valrodex.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app's modal bottom sheet. A new [key] (another subject) starts with a fresh sheet state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ValrodexBottomSheet(
    onDismiss: () -> Unit,
    key: Any?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A different key drops all state remembered inside, including the sheet state. A sheet for a
    // new subject therefore starts fresh.
    key(key) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // There is side and bottom padding but no top padding.
            Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), content = content)
        }
    }
}
