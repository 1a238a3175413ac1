/*
 * String error codes carried by ApiException and read from server error bodies, each compared as a
 * plain string.
 */
package app.valrodex.core.network

object ApiErrorCodes {
    const val VALIDATION = "validation_error"
    const val UNAUTHORIZED = "unauthorized"
    const val EMAIL_TAKEN = "email_taken"
    const val INVALID_CREDENTIALS = "invalid_credentials"
    const val PUZZLE_WRONG = "puzzle_wrong"
    const val NOT_FOUND = "not_found"
    const val CONFLICT = "conflict"
    const val PACK_EMPTY = "pack_empty"
    const val PACK_DOWNLOAD_FAILED = "pack_download_failed"
    const val PACK_INVALID_PATH = "pack_invalid_path"
    const val PACK_WRITE_FAILED = "pack_write_failed"
    const val PACK_REQUIRED = "pack_required"
    /**
     * NETWORK and API are the fallback codes that toErrorCode assigns to IOException and to other
     * failures.
     */
    const val NETWORK = "network_error"
    const val API = "api_error"
    const val ROUTING_INVALID_RESPONSE = "routing_invalid_response"
}
