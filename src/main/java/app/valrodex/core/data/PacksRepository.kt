/*
 * Reads content-pack metadata for a city from the API and installs the newest pack when needed.
 * Each suspend call first requires a non-null session and runs the API request through the auth
 * repository's retry wrapper. Any failure comes back inside the Result as an ApiException. The
 * installed version and id come from the pack store.
 */
package app.valrodex.core.data

import app.valrodex.core.model.ContentPackDto
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import app.valrodex.core.packs.PackDownloader
import app.valrodex.core.packs.PackStore
import retrofit2.HttpException

class PacksRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
    private val store: PackStore,
    private val downloader: PackDownloader,
) {
    fun installedVersion(city: String = "warsaw"): Int = store.installedVersion(city)

    suspend fun listPacks(city: String = "warsaw"): Result<List<ContentPackDto>> = runCatching {
        ensureSession()
        authRepository.withAuthRetry { api.packs(city).packs }
    }.recoverCatching { throw wrap(it) }

    suspend fun latest(city: String = "warsaw"): Result<ContentPackDto> = runCatching {
        ensureSession()
        authRepository.withAuthRetry { api.packLatest(city).pack }
    }.recoverCatching { throw wrap(it) }

    /**
     * Pobiera `latest` i pobiera pakiet tylko gdy
     * (a) zainstalowana wersja tego miasta jest starsza albo ma inny identyfikator,
     * (b) [force] jest `true`.
     */
    suspend fun downloadLatest(
        city: String = "warsaw",
        force: Boolean = false,
        onProgress: (read: Int, total: Int) -> Unit = { _, _ -> },
    ): Result<ContentPackDto> = runCatching {
        ensureSession()
        val latest = authRepository.withAuthRetry { api.packLatest(city).pack }
        // A different id triggers a download even at an equal or higher installed version; e.g.
        // installed 5 with id "a" against latest 5 with id "b" downloads.
        val needsDownload =
            force ||
                store.installedVersion(city) < latest.version ||
                store.installedPackId(city) != latest.id
        if (needsDownload) {
            // getOrThrow turns a failed download into an exception, so the outer recoverCatching
            // wraps it.
            downloader.download(latest, onProgress).getOrThrow()
        }
        latest
    }.recoverCatching { throw wrap(it) }

    private suspend fun ensureSession() {
        if (authRepository.session.value == null) {
            // Fails before any network call when there is no session; wrap returns this exception
            // unchanged.
            throw ApiException.fromCode("unauthorized", 401)
        }
    }

    private fun wrap(error: Throwable): ApiException = when (error) {
        is ApiException -> error
        else -> {
            // Only an HttpException supplies a status code, otherwise it is null; the message
            // falls back to the error code.
            val http = (error as? HttpException)?.code()
            val code = error.toErrorCode()
            ApiException(code, error.serverMessageOrNull() ?: code, http)
        }
    }
}
