/*
 * Turns any Throwable into an error code, an HTTP status or a server message. ApiException fields
 * are read directly. For a Retrofit HttpException, the error body is decoded as ApiErrorBody, and
 * an undecodable body counts as absent.
 */
@file:JvmName("ApiExceptionKt")

package app.valrodex.core.network

import app.valrodex.core.model.ApiErrorBody

import java.io.IOException

import retrofit2.HttpException

/**
 * Best-effort server message from [ApiException] payload or raw OkHttp body JSON
 * (`{ "error", "message" }`). Does not invent UI copy when [ApiException.message] equals the code.
 */
fun Throwable.serverMessageOrNull(): String? {
    if (this is ApiException) return serverMessage
    if (this is HttpException) {
        val raw = response()?.errorBody()?.string()
        val body = raw?.let {
            runCatching { networkJson.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
        }
        // The body's message is preferred, and error is used only when message is null.
        return body?.message ?: body?.error
    }
    return null
}

fun Throwable.toErrorCode(): String {
    return when (this) {
        is ApiException -> code
        is IOException -> ApiErrorCodes.NETWORK
        is HttpException -> if (code() == 401) ApiErrorCodes.UNAUTHORIZED else ApiErrorCodes.API
        else -> ApiErrorCodes.API
    }
}

fun Throwable.httpStatusOrNull(): Int? = when (this) {
    is ApiException -> httpStatus
    is HttpException -> code()
    else -> null
}

fun Throwable.errorCodeOrNull(): String? {
    if (this is ApiException) return code
    if (this is HttpException) {
        val raw = response()?.errorBody()?.string() ?: return null
        return runCatching {
            networkJson.decodeFromString(ApiErrorBody.serializer(), raw).error
        }.getOrNull()?.takeIf(String::isNotBlank)
    }
    return null
}
