package app.valrodex.core.data

import app.valrodex.core.model.PointDto
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import app.valrodex.core.packs.LocalPackContent
import retrofit2.HttpException

/**
 * Read model for the point catalog: remote first, with a fallback to the local pack when the request fails
 * because the device is offline. Remote calls go through [withAuthRetry]; every failure is mapped to an
 * [ApiException]. Mirrors [RoutesRepository].
 */
class PointsRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
    private val localPack: LocalPackContent,
) {

    /**
     * Returns a failure instead of throwing; every failure reaching the caller is an ApiException.
     */
    suspend fun listPoints(city: String = "warsaw", kind: String? = null): Result<List<PointDto>> =
        runCatching {
            try {
                authRepository.withAuthRetry { api.points(city, kind).points }
            } catch (e: Throwable) {
                // Only offline failures fall back to the pack; other failures are rethrown and
                // wrapped below.
                if (!e.isOfflineFailure()) throw e
                // A null from the pack is reported as "pack_required" rather than an empty list.
                localPack.listPoints(kind) ?: throw ApiException.fromCode("pack_required")
            }
        }.recoverCatching { throw wrap(it) }

    /** Normalized error (code · message · HTTP) — same mapping as [RoutesRepository]. */
    private fun wrap(error: Throwable): ApiException {
        // Errors that are already ApiException, such as "pack_required", pass through with their
        // code kept.
        if (error is ApiException) return error
        val http = (error as? HttpException)?.code()
        val code = error.toErrorCode()
        return ApiException(code, error.serverMessageOrNull() ?: code, http)
    }
}
