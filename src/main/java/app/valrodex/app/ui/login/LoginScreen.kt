/*
 * Renders LoginViewModel's state and forwards every input to it. The screen keeps no state of its
 * own beyond the collected flow. A tab row switches between login and register, and the
 * repeat-password field appears only when registering. There is one OAuth button per loaded
 * provider, plus guest entry. Success is passed up once: when the state reports authentication,
 * the view model clears the flag before the callback runs.
 */
package app.valrodex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valrodex.app.R

/** Sign-in and registration by e-mail, OAuth providers and guest entry. */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onAuthenticated: (justRegistered: Boolean) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so changes made in the background
    // appear once the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the flag, so it fires when authenticated turns true. The flag is cleared before the
    // callback so the same sign-in is not handed up again. That reset leaves justRegistered
    // untouched, so reading it afterwards still gives this sign-in's value.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) {
            viewModel.onAuthenticatedHandled()
            onAuthenticated(state.justRegistered)
        }
    }
    val register = state.mode == AuthMode.Register
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(if (register) R.string.login_subtitle_register else R.string.login_subtitle_login),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The selected index is the enum ordinal. This relies on Login having ordinal 0 and
        // Register ordinal 1, matching the order in which the two tabs are declared.
        TabRow(selectedTabIndex = state.mode.ordinal) {
            Tab(
                selected = !register,
                onClick = { viewModel.setMode(AuthMode.Login) },
                text = { Text(stringResource(R.string.login_tab_login)) },
            )
            Tab(
                selected = register,
                onClick = { viewModel.setMode(AuthMode.Register) },
                text = { Text(stringResource(R.string.login_tab_register)) },
            )
        }
        OutlinedTextField(
            value = state.email,
            onValueChange = viewModel::onEmailChange,
            label = { Text(stringResource(R.string.common_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            label = { Text(stringResource(R.string.login_password_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Switching mode empties this field in the view model, so it starts blank each time
        // Register is chosen.
        if (register) {
            OutlinedTextField(
                value = state.passwordConfirm,
                onValueChange = viewModel::onPasswordConfirmChange,
                label = { Text(stringResource(R.string.login_password_repeat_label)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        state.error?.let { Text(loginErrorText(it), color = MaterialTheme.colorScheme.error) }
        // Set when an OAuth sign-in needs a second factor, which this screen cannot complete. It
        // is shown in addition to any error.
        if (state.twoFactorRequired) {
            Text(stringResource(R.string.oauth_two_factor_required), color = MaterialTheme.colorScheme.error)
        }
        // While loading, the submit, provider and guest buttons are all disabled, and the submit
        // button shows a spinner instead of its label.
        Button(
            onClick = viewModel::submit,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(if (register) R.string.login_submit_register else R.string.login_submit_login))
            }
        }
        // A second way into the register tab, offered only in login mode.
        if (!register) {
            TextButton(onClick = { viewModel.setMode(AuthMode.Register) }) {
                Text(stringResource(R.string.login_no_account_cta))
            }
        }
        if (state.oauthProviders.isNotEmpty()) {
            Text(stringResource(R.string.login_oauth_title), style = MaterialTheme.typography.titleSmall)
            // A null start URL or a browser that fails to open is reported as not opened, and the
            // view model turns that into an OAuth error. Otherwise sign-in is marked pending until
            // the return link is handled.
            state.oauthProviders.forEach { provider ->
                OutlinedButton(
                    onClick = {
                        val url = viewModel.oauthStartUrl(provider.id)
                        viewModel.onOAuthLaunched(url != null && openOAuthUrl(context, url))
                    },
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.login_oauth_provider_button, provider.label))
                }
            }
            // Pending stays set until the return link is handled or the launch fails.
            if (state.oauthPending) Text(stringResource(R.string.login_oauth_pending))
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.guest_enter_hint), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(
            onClick = viewModel::enterAsGuest,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.guest_enter_button))
        }
    }
}

/**
 * Turns each LoginError into display text. It is composable because the resource lookups need the
 * composition.
 */
@Composable
private fun loginErrorText(error: LoginError): String = when (error) {
    LoginError.MissingFields -> stringResource(R.string.login_error_missing_fields)
    LoginError.PasswordMismatch -> stringResource(R.string.login_error_password_mismatch)
    // An exchange error carries an OAuth code; any other error falls back to the generic texts.
    is LoginError.Api -> oauthExchangeErrorText(error.cause)
    is LoginError.OAuth -> oauthErrorText(error.code)
}
