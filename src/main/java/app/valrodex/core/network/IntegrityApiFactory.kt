/*
 * Builds an IntegrityApi on a new OkHttpClient with fixed timeouts, AuthInterceptor and logging,
 * using a JSON converter over networkJson. Each call builds a separate client, so callers should
 * keep the result.
 */
package app.valrodex.core.network

import app.valrodex.core.auth.TokenStore

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

object IntegrityApiFactory {

    fun create(
        tokenStore: TokenStore,
        baseUrl: String = "https://app-backend.example/api/",
    ): IntegrityApi {
        val logging = HttpLoggingInterceptor().apply {
            // At NONE nothing is logged. Because this interceptor is added after AuthInterceptor,
            // a higher level would show requests as AuthInterceptor left them.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .build()

        val contentType = "application/json".toMediaType()
        // Retrofit rejects a baseUrl without a trailing slash; with the default, "me/integrity"
        // resolves to .../api/me/integrity.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(networkJson.asConverterFactory(contentType))
            .build()
            .create(IntegrityApi::class.java)
    }
}
