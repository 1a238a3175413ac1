/*
 * Posts distance reports to the me/distance endpoint and reads the summary back from it, running
 * both calls on Dispatchers.IO through one OkHttp client. postReport turns every outcome, thrown
 * exceptions included, into a DistanceReportResult, while summary turns every failure into null.
 * Both build the URL with endpoint() and pass the request through bearer(), which calls the token
 * supplier again for each request.
 */
package app.valrodex.core.location.track

import app.valrodex.core.network.networkJson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts distance reports to `POST /me/distance` and reads the summary from
 * `GET /me/distance`, sending the bearer token when one is available.
 */
class DistanceClient(
    private val token: () -> String? = { null },
    private val baseUrl: String = "https://app-server.example/api/",
) {
    // Built on the first request and then reused, with a 20 s connect timeout and a 30 s read
    // timeout.
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // Any exception during building, sending or reading falls through to getOrDefault, so the
    // caller sees RETRY and never an exception.
    suspend fun postReport(report: DistanceReportQueue.Report): DistanceReportResult =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url(endpoint())
                    .header("content-type", "application/json")
                    .let { b -> bearer(b) }
                    .post(
                        networkJson.encodeToString(
                            DistancePostBody.serializer(),
                            DistancePostBody(
                                clientSessionId = report.clientSessionId,
                                meters = report.meters,
                                mode = report.mode.wire,
                                day = report.day,
                            ),
                        ).toRequestBody(JSON_MEDIA),
                    )
                    .build()

                // use closes the response, and so its body, on every branch.
                http.newCall(req).execute().use { res ->
                    when (res.code) {
                        200 -> {
                            // A missing body becomes an empty string, which fails to decode and so
                            // yields RETRY.
                            val body = res.body?.string().orEmpty()
                            val parsed =
                                runCatching {
                                    networkJson.decodeFromString(DistancePostResponse.serializer(), body)
                                }.getOrNull()
                            // Accepted wins first; for a rejection, only the exact reason
                            // "duplicate" gives DUPLICATE, and any other reason, or none, counts
                            // as IMPLAUSIBLE.
                            when {
                                parsed == null -> DistanceReportResult.RETRY
                                parsed.accepted -> DistanceReportResult.ACCEPTED
                                parsed.reason == "duplicate" -> DistanceReportResult.DUPLICATE
                                else -> DistanceReportResult.IMPLAUSIBLE
                            }
                        }
                        // Unauthorized: retry later.
                        401 -> DistanceReportResult.RETRY
                        // These codes are treated as final rejections; any other code, such as
                        // 500, is retried.
                        403, 422 -> DistanceReportResult.IMPLAUSIBLE
                        else -> DistanceReportResult.RETRY
                    }
                }
            }.getOrDefault(DistanceReportResult.RETRY)
        }

    /** `GET /me/distance?days=N`, with N clamped to 1..90. */
    suspend fun summary(days: Int = 30): DistanceSummaryDto? =
        withContext(Dispatchers.IO) {
            // For example, days = 0 is sent as 1 and days = 365 as 90; a non-200 status, an
            // exception or a body that fails to decode all give null.
            runCatching {
                val req = Request.Builder()
                    .url(endpoint() + "?days=${days.coerceIn(1, 90)}")
                    .let { b -> bearer(b) }
                    .get()
                    .build()
                http.newCall(req).execute().use { res ->
                    if (res.code != 200) return@runCatching null
                    networkJson.decodeFromString(
                        DistanceSummaryDto.serializer(),
                        res.body?.string().orEmpty(),
                    )
                }
            }.getOrNull()
        }

    private fun bearer(b: Request.Builder): Request.Builder {
        // A null or blank token leaves the request with no Authorization header.
        val t = token()?.takeIf { it.isNotBlank() }
        return if (t != null) b.header("Authorization", "Bearer $t") else b
    }

    // Trimming the slash means a base of "x/" or "x" both resolve to "x/me/distance".
    private fun endpoint(): String = baseUrl.trimEnd('/') + "/me/distance"

    private companion object {
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
