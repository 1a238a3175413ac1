/*
 * Fetches a route between two points from ValrodexApi and maps the response into an ApproachRoute
 * wrapped in a Result. The request runs inside authRepository.withAuthRetry. On failure, offline
 * errors are first replaced by network_error, then recoverCatching passes the error through wrap
 * so it becomes an ApiException.
 */
package app.valrodex.core.data

import app.valrodex.core.geo.parseLineStringCoordinates
import app.valrodex.core.model.ApproachRequest
import app.valrodex.core.model.ApproachRoute
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import retrofit2.HttpException

class RoutingRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
) {
    suspend fun approach(
        fromLng: Double,
        fromLat: Double,
        toLng: Double,
        toLat: Double,
    ): Result<ApproachRoute> = runCatching {
        try {
            authRepository.withAuthRetry {
                // Coordinates go out as [lng, lat] pairs, origin first, then destination.
                val res = api.approach(
                    ApproachRequest(
                        coordinates = listOf(
                            listOf(fromLng, fromLat),
                            listOf(toLng, toLat),
                        ),
                    ),
                )
                // A missing distance or duration fails the call with routing_invalid_response,
                // whereas unreadable geometry just gives an empty path.
                ApproachRoute(
                    pathLngLat = parseLineStringCoordinates(res.geometry),
                    distanceMeters = res.distanceMeters ?: throw ApiException.fromCode("routing_invalid_response"),
                    durationSecondsFoot = res.durationSeconds ?: throw ApiException.fromCode("routing_invalid_response"),
                )
            }
        } catch (e: Throwable) {
            // Offline failures are reported with a dedicated error code.
            if (e.isOfflineFailure()) throw ApiException.fromCode("network_error")
            throw e
        }
    }.recoverCatching { error -> throw error.wrap() }

    /**
     * An existing ApiException passes through unchanged; otherwise the HTTP status is kept only
     * for HttpException, and the message falls back to the error code.
     */
    private fun Throwable.wrap(): ApiException {
        if (this is ApiException) return this
        val httpCode = (this as? HttpException)?.code()
        val code = toErrorCode()
        return ApiException(code, serverMessageOrNull() ?: code, httpCode)
    }
}
