/*
 * Builds the ValrodexApi Retrofit client on top of an OkHttp client. That client has a 20 s
 * connect timeout, a 30 s read timeout and the token-adding interceptor. JSON is converted through
 * the shared networkJson instance.
 */
package app.valrodex.core.network

import app.valrodex.core.auth.TokenStore

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

object ApiClientFactory {
    fun create(tokenStore: TokenStore, baseUrl: String = "https://app.example/api/"): ValrodexApi {
        // Level NONE means the interceptor is installed but logs nothing until the level is
        // raised.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .build()
        val contentType = "application/json".toMediaType()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(networkJson.asConverterFactory(contentType))
            .build()
            .create(ValrodexApi::class.java)
    }
}
