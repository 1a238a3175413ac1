/*
 * Fetches the signed-in user's badges and publishes the latest successful response on a StateFlow.
 * refresh checks for a local session, runs the call through withAuthRetry so a 401 gets one
 * refresh and retry, then stores the response. Every failure becomes an ApiException inside a
 * failed Result instead of being thrown.
 */
package app.valrodex.core.data

import app.valrodex.core.model.BadgesResponse
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/** Loads the signed-in user's badges and keeps the latest response. */
class BadgesRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
) {
    private val _badges = MutableStateFlow<BadgesResponse?>(null)
    val badges: StateFlow<BadgesResponse?> = _badges.asStateFlow()

    suspend fun refresh(): Result<BadgesResponse> {
        return try {
            ensureSession()
            val response = authRepository.withAuthRetry { api.meBadges() }
            // Only reached on success, so a failed refresh leaves the previous badges in place.
            _badges.value = response
            Result.success(response)
        } catch (error: Throwable) {
            Result.failure(wrap(error))
        }
    }

    private fun ensureSession() {
        // The thrown ApiException passes through wrap unchanged, so no request is made without a
        // session.
        if (authRepository.session.value == null) throw ApiException.fromCode("unauthorized", 401)
    }

    /** Maps a failure to an ApiException, keeping the server's message when there is one. */
    private fun wrap(error: Throwable): ApiException {
        if (error is ApiException) return error
        val status = (error as? HttpException)?.code()
        // Non-HTTP errors give a null status; they and codes like 500 fall through to toErrorCode.
        val code = when (status) {
            400 -> "validation_error"
            401 -> "unauthorized"
            404 -> "not_found"
            409 -> "conflict"
            else -> error.toErrorCode()
        }
        // Without a server message, the code string doubles as the message.
        return ApiException(code, error.serverMessageOrNull() ?: code, status)
    }
}
