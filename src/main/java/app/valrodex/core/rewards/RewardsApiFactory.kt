/*
 * Builds a RewardsApi over an OkHttp client whose AuthInterceptor runs before the logger, with
 * bodies converted by the shared networkJson as application/json.
 */
package app.valrodex.core.rewards

import app.valrodex.core.auth.TokenStore
import app.valrodex.core.network.AuthInterceptor
import app.valrodex.core.network.networkJson
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Builds the [RewardsApi] with the shared `Json` and the auth header
 * injected for the session-auth reward endpoints. [baseUrl] can be overridden.
 */
object RewardsApiFactory {
    /**
     * Retrofit rejects a baseUrl without a trailing slash, so any override must end in '/'.
     */
    fun create(tokenStore: TokenStore, baseUrl: String = "https://app.example/api/"): RewardsApi {
        val logger = HttpLoggingInterceptor().apply {
            // NONE logs nothing; raising it would log each request as AuthInterceptor left it,
            // since the logger is added second.
            level = HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logger)
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(networkJson.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(RewardsApi::class.java)
    }
}
