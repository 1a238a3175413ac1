/*
 * Reports whether a throwable means lost connectivity: an IOException or a network_error
 * ApiException, on the throwable itself or anywhere in its cause chain.
 */
package app.valrodex.core.network

import java.io.IOException

fun Throwable.isOfflineFailure(): Boolean {
    if (this is ApiException && code == "network_error") return true
    if (this is IOException) return true
    var cause = this.cause
    while (cause != null) {
        if (cause is IOException) return true
        if (cause is ApiException && cause.code == "network_error") return true
        cause = cause.cause
    }
    // When no link in the chain matched, falls back to the code from toErrorCode.
    return toErrorCode() == "network_error"
}
