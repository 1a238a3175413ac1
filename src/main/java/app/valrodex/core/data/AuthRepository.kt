/*
 * Performs sign-in, registration, guest, password and account calls against the API and saves each
 * returned token pair and user into TokenStore, whose session flow it re-exposes.
 * Session-producing calls share one pattern: call the API, save the session, then read the
 * snapshot back from the store, with any failure converted to ApiException by wrap or wrapOAuth.
 * refreshIfPossible serializes token refresh behind a mutex. Guest exit and logout consult
 * GuestExitRules to decide whether the guest account is deleted on the server.
 */
package app.valrodex.core.data

import app.valrodex.core.auth.GuestExitRules
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.auth.TokenStore
import app.valrodex.core.model.ChangePasswordRequest
import app.valrodex.core.model.DeleteAccountRequest
import app.valrodex.core.model.GuestUpgradeRequest
import app.valrodex.core.model.LoginRequest
import app.valrodex.core.model.RefreshRequest
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.OAuthApi
import app.valrodex.core.network.OAuthExchangeRequest
import app.valrodex.core.network.OAuthProviderDto
import app.valrodex.core.network.errorCodeOrNull
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class AuthRepository(
    private val api: ValrodexApi,
    private val tokenStore: TokenStore,
    private val oauthApi: OAuthApi? = null,
) {
    /**
     * Held for the whole refresh so only one refresh request is in flight per repository at a
     * time.
     */
    private val refreshMutex = Mutex()
    val session = tokenStore.session
    /** Stan sesji z chwili utworzenia repozytorium (porównywany w discardAbandonedGuestSession). */
    private val sessionAtStartup = tokenStore.session.value
    /**
     * Set before the check in discardAbandonedGuestSession, so even a check that finds nothing
     * blocks later checks.
     */
    private var abandonedGuestChecked = false

    suspend fun oauthProviders(): Result<List<OAuthProviderDto>> = runCatching {
        // A missing OAuthApi, or a response without a provider list, yields an empty list rather
        // than a failure; providers with enabled false are dropped.
        oauthApi?.providers()?.providers?.filter { it.enabled } ?: emptyList()
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun loginWithOAuthTicket(ticket: String): Result<OAuthExchangeResult> = runCatching {
        // This error is thrown inside runCatching, so it reaches the caller as a failed Result
        // after passing through wrapOAuth.
        val api = oauthApi ?: error("Logowanie przez dostawcę nie jest skonfigurowane w tej wersji apki")
        val response = api.exchange(OAuthExchangeRequest(ticket = ticket.trim()))
        if (response.twoFactorRequired) {
            // A blank challenge token counts as missing; nothing is saved to the store on the
            // two-factor path.
            val challengeToken = response.challengeToken?.takeIf { it.isNotBlank() }
                ?: error("Serwer wymaga kodu 2FA, ale nie przysłał challengeToken")
            OAuthExchangeResult.TwoFactorRequired(challengeToken)
        } else {
            val session = response.session ?: error("Serwer nie zwrócił sesji (brakujące pola)")
            tokenStore.saveSession(session.accessToken, session.refreshToken, session.user)
            // The snapshot is read back from the store after saving, so the caller gets exactly
            // what the store now holds.
            OAuthExchangeResult.Session(tokenStore.session.value ?: error("Session missing after oauth login"))
        }
    }.recoverCatching { error -> throw wrapOAuth(error) }

    suspend fun login(email: String, password: String): Result<SessionSnapshot> = runCatching {
        // Only the email is trimmed; the password is sent exactly as typed.
        val response = api.login(LoginRequest(email = email.trim(), password = password))
        tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
        tokenStore.session.value ?: error("Session missing after login")
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun register(email: String, password: String): Result<SessionSnapshot> = runCatching {
        val response = api.register(
            LoginRequest(email = email.trim(), password = password),
        )
        tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
        tokenStore.session.value ?: error("Session missing after register")
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun enterAsGuest(): Result<SessionSnapshot> = runCatching {
        val response = api.enterAsGuest()
        tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
        tokenStore.session.value ?: error("Session missing after guest entry")
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun upgradeGuest(email: String, password: String): Result<SessionSnapshot> = runCatching {
        val response = api.upgradeGuest(GuestUpgradeRequest(email = email.trim(), password = password))
        tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
        tokenStore.session.value ?: error("Session missing after guest upgrade")
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<SessionSnapshot> = runCatching {
        val response = api.changePassword(ChangePasswordRequest(currentPassword, newPassword))
        tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
        tokenStore.session.value ?: error("Session missing after password change")
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun leaveAsGuest(): Boolean {
        // The server deletion is attempted only when GuestExitRules asks for it; an exception or a
        // non-successful response both give false.
        val result = if (GuestExitRules.deletesAccount(tokenStore.session.value)) {
            runCatching { api.deleteGuestAccount() }.getOrNull()?.isSuccessful == true
        } else {
            false
        }
        // Runs in every case, so local tokens are gone even when the server call failed; the
        // return value reports only the server deletion.
        tokenStore.clear()
        return result
    }

    /**
     * Usuwa porzuconą sesję gościa. Sprawdzane tylko raz na instancję repozytorium.
     */
    suspend fun discardAbandonedGuestSession(): Boolean {
        if (abandonedGuestChecked) return false
        abandonedGuestChecked = true
        // Compares the session held when this repository was created with the current one.
        if (!GuestExitRules.abandonedGuestSession(sessionAtStartup, tokenStore.session.value)) return false
        return leaveAsGuest()
    }

    suspend fun deleteAccount(confirm: String): Result<Unit> = runCatching {
        api.deleteAccount(DeleteAccountRequest(confirm))
        // Reached only if deleteAccount did not throw, so a failed deletion keeps the local
        // session.
        tokenStore.clear()
    }.recoverCatching { error ->
        throw wrap(error)
    }

    suspend fun refreshIfPossible(): Boolean {
        // Read before waiting on the lock. For example, two callers both see token A; the first
        // refreshes to B, then the second sees B, which is not A, and returns true without sending
        // a second refresh.
        val accessAtStart = tokenStore.peekAccessToken()
        return refreshMutex.withLock {
            // Inny wątek zdążył już odświeżyć token.
            val currentAccess = tokenStore.peekAccessToken()
            if (currentAccess != null && currentAccess != accessAtStart) {
                return@withLock true
            }
            // Without a stored refresh token there is nothing to send, so the result is false.
            val refresh = tokenStore.peekRefreshToken() ?: return@withLock false
            runCatching {
                val response = api.refresh(RefreshRequest(refresh))
                tokenStore.saveSession(response.accessToken, response.refreshToken, response.user)
            }
                .fold(
                    onSuccess = { true },
                    onFailure = { error ->
                        when (error.httpStatusOrNull()) {
                            // Only 401 and 403 end the session; network errors and other statuses
                            // keep the tokens so a later refresh can retry.
                            401, 403 -> {
                                tokenStore.clear()
                                false
                            }
                            else -> false
                        }
                    },
                )
        }
    }

    suspend fun logout() {
        // For a guest whose account GuestExitRules marks for deletion, logout deletes it on the
        // server too; otherwise only local tokens are removed.
        if (GuestExitRules.deletesAccount(tokenStore.session.value)) {
            leaveAsGuest()
        } else {
            tokenStore.clear()
        }
    }

    /**
     * Reads the status from either a Retrofit HttpException or an already wrapped ApiException,
     * and null for anything else.
     */
    private fun Throwable.httpStatusOrNull(): Int? = when (this) {
        is HttpException -> code()
        is ApiException -> httpStatus
        else -> null
    }

    private fun wrap(error: Throwable): ApiException {
        if (error is ApiException) return error
        // Errors that are not HttpException, such as network failures, end up with a null
        // httpStatus.
        val status = (error as? HttpException)?.code()
        // Statuses map to fixed codes whichever endpoint failed. For example, an HttpException
        // with status 409 and no server message becomes code email_taken, message email_taken,
        // httpStatus 409.
        val fallbackCode = when (status) {
            401 -> "invalid_credentials"
            409 -> "email_taken"
            else -> error.toErrorCode()
        }
        return ApiException(
            code = fallbackCode,
            message = error.serverMessageOrNull() ?: fallbackCode,
            httpStatus = status,
        )
    }

    private fun wrapOAuth(error: Throwable): ApiException {
        if (error is ApiException) return error
        // An error code taken from the failed OAuth response wins over the status-based mapping in
        // wrap.
        val oauthCode = error.errorCodeOrNull()
        return when {
            oauthCode != null -> ApiException(
                code = oauthCode,
                message = error.serverMessageOrNull() ?: oauthCode,
                httpStatus = (error as? HttpException)?.code(),
            )
            else -> wrap(error)
        }
    }
}
