/*
 * Sends the current and new password to AuthRepository and updates form state from the Result:
 * success shows a confirmation and empties all three fields, including the confirmation that is
 * never sent, while failure shows an error.
 */
package app.valrodex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import app.valrodex.app.R
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.network.ApiException

suspend fun submitPassword(
    authRepository: AuthRepository,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    context: Context,
    passwordMessage: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordError: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    authRepository.changePassword(currentPassword.value, newPassword.value)
        .onSuccess {
            passwordMessage.value = context.getString(R.string.settings_password_changed)
            currentPassword.value = ""
            newPassword.value = ""
            confirmPassword.value = ""
        }
        .onFailure {
            // Uses the server's own message when the failure is an ApiException carrying one; any
            // other error, or a null serverMessage, falls back to the generic text.
            val message = (it as? ApiException)?.serverMessage
                ?: context.getString(R.string.settings_password_change_failed)
            passwordError.value = message
        }
    busy.value = false
}
