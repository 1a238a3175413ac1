package app.valrodex.core.network

import java.net.URLEncoder

/**
 * Constants for the OAuth web-redirect integration.
 *
 * The app opens the `/start` URL with [APP_REDIRECT_URI] as `redirect_uri`;
 * the OAuth result comes back to the app through that deep link.
 */
object OAuthConfig {

    /** Custom scheme of the OAuth return deep link. */
    const val SCHEME = "valrodex"

    /** Host for the OAuth return deep link. */
    const val HOST = "auth"

    /** Path for the OAuth return deep link. */
    const val PATH = "/oauth"

    /**
     * The redirect_uri passed to `/start`: `valrodex://auth/oauth`.
     */
    const val APP_REDIRECT_URI: String = "$SCHEME://$HOST$PATH"

    /**
     * Build the web-redirect `/start` URL for [providerId].
     *
     * Returns null if the provider id is malformed or [baseUrl] is blank,
     * so a malformed id can't be interpolated into a URL.
     */
    fun startUrl(
        providerId: String,
        baseUrl: String,
        redirectUri: String = APP_REDIRECT_URI
    ): String? {
        // Normalise first, so " Google " validates as "google". The pattern only accepts
        // lowercase.
        val id = providerId.trim().lowercase()
        if (!isValidProviderId(id)) return null
        // Dropping trailing slashes avoids "//auth" when baseUrl ends with '/'.
        val root = baseUrl.trim().trimEnd('/')
        if (root.isEmpty()) return null
        val encodedRedirect = encode(redirectUri)
        return "$root/auth/oauth/$id/start?redirect_uri=$encodedRedirect"
    }

    /** Provider ids are short, lowercase, alphanumeric (+ `-`/`_`). */
    fun isValidProviderId(providerId: String): Boolean =
        PROVIDER_ID.matches(providerId.trim())

    /**
     * Allows 2 to 32 characters and excludes '/', '.', '?' and '%', so an id can't add path
     * segments or a query.
     */
    private val PROVIDER_ID = Regex("^[a-z0-9_-]{2,32}$")

    /** URL-encodes [value] as UTF-8. */
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
