/*
 * Adds a Bearer access token to outgoing requests, except login, register and refresh calls, which
 * are matched by the end of the encoded path.
 */
package app.valrodex.core.network

import app.valrodex.core.auth.TokenStore

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        if (path.endsWith("/auth/login") || path.endsWith("/auth/register") || path.endsWith("/auth/refresh")) {
            return chain.proceed(request)
        }
        val token = tokenStore.peekAccessToken()
        // With no stored token, the request is sent unchanged instead of failing here.
        if (token.isNullOrBlank()) return chain.proceed(request)
        val authed = request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(authed)
    }
}
