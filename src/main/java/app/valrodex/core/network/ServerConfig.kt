package app.valrodex.core.network

/**
 * The one setting that says where the game's server is. Every client is built from [apiRoot]; the
 * system property `valrodex.api.root` points it elsewhere (the tests and the start point it at a
 * server on this machine), and without it the code's placeholder stays.
 */
object ServerConfig {
    const val DEFAULT_API_ROOT = "https://app.example/api/"
    const val API_ROOT_PROPERTY = "valrodex.api.root"

    /** The API root, always ending with '/'. */
    val apiRoot: String
        get() = (System.getProperty(API_ROOT_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_API_ROOT)
            .let { if (it.endsWith("/")) it else "$it/" }
}
