/*
 * Builds a CoopApi by putting Retrofit over an OkHttp client that has timeouts and the auth
 * interceptor, and by decoding with the shared networkJson. Each call to create builds a new
 * client, so callers should keep the returned instance.
 */
package app.valrodex.core.coop

import app.valrodex.core.auth.TokenStore
import app.valrodex.core.network.AuthInterceptor
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.network.networkJson
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object CoopApiFactory {

    fun create(tokenStore: TokenStore, baseUrl: String = ServerConfig.apiRoot): CoopApi {
        // At level NONE this interceptor logs nothing, so raise the level to see traffic.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

        // Interceptors run in the order they are added, so the logger sees each request after
        // AuthInterceptor has handled it.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .build()

        val json = networkJson
        val contentType = "application/json".toMediaType()

        // Retrofit needs a base URL that ends in "/", and relative paths such as "coop/lobbies"
        // resolve against it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
            .create(CoopApi::class.java)
    }
}
