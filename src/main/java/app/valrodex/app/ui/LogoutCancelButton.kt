/*
 * Cancel counterpart to LogoutButton: it only resets logoutConfirmState to false through
 * setLogoutConfirm, leaving the session, stored states and navigation untouched.
 */
package app.valrodex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R

@Composable
internal fun LogoutCancelButton(
    logoutConfirmState: MutableState<Boolean>,
) {
    TextButton(onClick = { setLogoutConfirm(logoutConfirmState, false) }) {
        Text(stringResource(R.string.common_cancel))
    }
}
