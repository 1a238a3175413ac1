/*
 * Collects an e-mail and a password and checks them locally with GuestUpgradeForm.validate. It
 * then calls AuthRepository.upgradeGuest and passes an e-mail to onUpgraded on success. All state
 * is remembered Compose state: the two field values, the local validation error, the server error,
 * and a saving flag. The saving flag blocks a second submit and swaps the button label for a
 * spinner. Local errors clear as soon as either field changes; the server error stays until the
 * next submit.
 */
package app.valrodex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.data.AuthRepository
import kotlinx.coroutines.launch

/** Turns the guest account into an e-mail account; progress stays with it. */
@Composable
fun GuestUpgradeScreen(
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onUpgraded: (email: String) -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<GuestUpgradeForm.Error?>(null) }
    var apiError by remember { mutableStateOf<Throwable?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Validation runs and is stored before the saving check, so an ignored press can still show a
    // form error. Only a valid form with no request in flight launches the call.
    fun submit() {
        formError = GuestUpgradeForm.validate(email, password)
        if (formError != null || saving) return
        apiError = null
        saving = true
        // The scope is tied to this composable, so leaving the screen cancels a request still in
        // flight.
        scope.launch {
            // The e-mail is trimmed before sending. On success the session's e-mail is used, and
            // the trimmed input is used only when the server returns a blank one.
            authRepository.upgradeGuest(email.trim(), password)
                .onSuccess { session -> onUpgraded(session.email.ifBlank { email.trim() }) }
                .onFailure { apiError = it }
            // Runs after either outcome and re-enables the button for another try.
            saving = false
        }
    }

    Scaffold(topBar = { ValrodexTopBar(stringResource(R.string.guest_upgrade_title), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.guest_upgrade_body), style = MaterialTheme.typography.bodyMedium)
            // Each edit clears the local error so a stale message does not linger; the server
            // error is kept.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; formError = null },
                label = { Text(stringResource(R.string.common_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // The trailing eye icon toggles between masked and plain text. Its description names
            // the action that a tap will take.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; formError = null },
                label = { Text(stringResource(R.string.login_password_label)) },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        Icon(
                            if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = stringResource(
                                if (showPassword) R.string.guest_upgrade_hide_password else R.string.guest_upgrade_show_password,
                            ),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Maps each validation error to its message. The when has no else branch, so a new
            // Error case will not compile until it gets a text.
            formError?.let {
                val res = when (it) {
                    GuestUpgradeForm.Error.EmailMissing -> R.string.guest_upgrade_error_email_missing
                    GuestUpgradeForm.Error.EmailInvalid -> R.string.guest_upgrade_error_email_invalid
                    GuestUpgradeForm.Error.PasswordTooShort -> R.string.guest_upgrade_error_password_short
                }
                Text(stringResource(res), color = MaterialTheme.colorScheme.error)
            }
            // Server failures use the shared errorText mapping.
            apiError?.let { Text(errorText(it), color = MaterialTheme.colorScheme.error) }
            // Disabled while saving; together with the check in submit, this keeps one request at
            // a time.
            Button(onClick = ::submit, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                if (saving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.guest_upgrade_submit))
                }
            }
        }
    }
}
