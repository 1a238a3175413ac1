package app.valrodex.core.data

import app.valrodex.core.model.RouteDto
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import app.valrodex.core.packs.LocalPackContent
import retrofit2.HttpException

/**
 * Read model for routes — remote first, pack fallback. [listRoutes] serves the pack's routes on an offline
 * failure; [getRoute] serves the pack's route with the same id when offline. Without pack content the
 * failure is "pack_required". Mirrors [PointsRepository].
 */
class RoutesRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
    private val localPack: LocalPackContent,
) {

    suspend fun listRoutes(): Result<List<RouteDto>> =
        runCatching {
            try {
                authRepository.withAuthRetry { api.routes().routes }
            } catch (e: Throwable) {
                // Only offline failures skip to the pack, so server errors reach the caller after
                // wrapping.
                if (!e.isOfflineFailure()) throw e
                localPack.listRoutes() ?: throw ApiException.fromCode("pack_required")
            }
        }.recoverCatching { throw wrap(it) }

    suspend fun getRoute(id: String): Result<RouteDto> =
        runCatching {
            try {
                authRepository.withAuthRetry { api.route(id).route }
            } catch (e: Throwable) {
                if (!e.isOfflineFailure()) throw e
                // A null from the pack for this id fails with "pack_required", not a not-found
                // error.
                localPack.getRoute(id) ?: throw ApiException.fromCode("pack_required")
            }
        }.recoverCatching { throw wrap(it) }

    /** Normalized error (code · message · HTTP) — same mapping as [PointsRepository]. */
    private fun wrap(error: Throwable): ApiException {
        if (error is ApiException) return error
        // Null for non-HTTP failures, so the http field separates transport errors from server
        // responses.
        val http = (error as? HttpException)?.code()
        val code = error.toErrorCode()
        // With no server message, the code doubles as the message, so the message is never null.
        return ApiException(code, error.serverMessageOrNull() ?: code, http)
    }
}
