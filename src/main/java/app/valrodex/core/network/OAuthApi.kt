package app.valrodex.core.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * OAuth JSON endpoints:
 *   - providers  : which OAuth providers are available,
 *   - exchange   : single-use exchange token -> [OAuthExchangeResponse].
 *
 * The `/auth/oauth/:provider/start` URL is built by [OAuthConfig],
 * not called through Retrofit.
 */
interface OAuthApi {

    /** Available OAuth providers. */
    @GET("auth/oauth/providers")
    suspend fun providers(): OAuthProvidersResponse

    /** Exchanges a single-use OAuth exchange token. */
    @POST("auth/oauth/exchange")
    suspend fun exchange(@Body body: OAuthExchangeRequest): OAuthExchangeResponse
}
