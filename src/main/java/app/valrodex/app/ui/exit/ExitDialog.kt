/*
 * Shows the guest exit question as a Material alert dialog. All five texts are string resources
 * from an ExitDialogContent, and the caller decides what each of the three callbacks does.
 */
package app.valrodex.app.ui.exit

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The guest's exit question: stay, leave (the guest account ends), or create an account. */
@Composable
fun ExitDialog(
    copy: ExitDialogContent,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(copy.titleRes)) },
        text = { Text(stringResource(copy.bodyRes)) },
        confirmButton = {
            TextButton(onClick = onContinue) { Text(stringResource(copy.createAccountRes)) }
        },
        dismissButton = {
            Row {
                // Leave and stay share the dismiss slot. A tap outside the dialog or a system back
                // also runs onDismiss, so it acts the same as stay.
                TextButton(onClick = onConfirm) { Text(stringResource(copy.leaveRes)) }
                TextButton(onClick = onDismiss) { Text(stringResource(copy.stayRes)) }
            }
        },
    )
}
