package app.valrodex.core.texts

import app.valrodex.core.model.AppTextsResponse
import app.valrodex.core.network.ValrodexApi

/**
 * Pobiera paczkę tekstów UI z backendu.
 */
class TextsRepository(private val api: ValrodexApi) {

    data class Fetched(val texts: Map<String, String>, val etag: String)

    /**
     * @param lang kod języka.
     * @return niepuste teksty z wyliczonym ETagiem albo null (304, błąd, brak ciała
     *   lub same puste wartości).
     */
    suspend fun fetch(lang: String?, etag: String?): Fetched? {
        val resp = api.appTexts(lang, etag)
        return when {
            // A 304 returns null just like an error or an empty body, so callers cannot tell
            // "unchanged" from "failed".
            resp.code() == 304 -> null
            resp.body() != null && resp.isSuccessful -> {
                val body = resp.body() ?: return null
                val map = body.texts.filterValues { it.isNotBlank() }
                if (map.isEmpty()) {
                    null
                } else {
                    // The ETag comes from the body, not the response headers. It counts only
                    // non-blank texts: lang null, version 7, 120 texts gives "texts-pl-7-120" in
                    // quotes.
                    Fetched(map, etagFor(body, map.size))
                }
            }
            else -> null
        }
    }

    /** ETag wyliczany lokalnie z języka, wersji i liczby tekstów. */
    private fun etagFor(body: AppTextsResponse, count: Int): String =
        "\"texts-${body.lang ?: "pl"}-${body.version ?: 0}-$count\""
}
