package app.valrodex.core.network

import kotlinx.serialization.json.Json

/**
 * The JSON setup of every client and local store: unknown keys are skipped (DTOs rely on their
 * defaults), nulls are left out of what is sent.
 */
val networkJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
}
