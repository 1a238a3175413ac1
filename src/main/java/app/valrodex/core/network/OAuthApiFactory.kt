/*
 * Builds an OAuthApi by layering Retrofit over an OkHttp client that carries timeouts, an
 * AuthInterceptor fed by tokenStore, and a logging interceptor, with JSON decoded through
 * networkJson.
 */
package app.valrodex.core.network

import app.valrodex.core.auth.TokenStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Builds the [OAuthApi].
 */
object OAuthApiFactory {

    fun create(
        tokenStore: TokenStore,
        baseUrl: String = "https://backend.example/api/"
    ): OAuthApi {
        val logging = HttpLoggingInterceptor().apply {
            // NONE makes the interceptor log nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }
        // Interceptors run in the order added, so logging sees each request after AuthInterceptor
        // has handled it.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .build()
        val contentType = "application/json".toMediaType()
        // Retrofit rejects a baseUrl whose path lacks a trailing slash, as the default has.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(networkJson.asConverterFactory(contentType))
            .build()
        return retrofit.create(OAuthApi::class.java)
    }
}
