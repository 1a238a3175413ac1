package app.valrodex.core.network

class ApiException(val code: String, override val message: String, val httpStatus: Int? = null) : Exception(message) {
    /** Non-blank server/Retrofit message, or null when only [code] is structured. */
    val serverMessage: String?
        get() = message.takeIf { it.isNotBlank() && it != code }

    companion object {
        /**
         * The message equals the code here, so serverMessage returns null for these.
         */
        fun fromCode(code: String, httpStatus: Int? = null): ApiException = ApiException(code, code, httpStatus)
    }
}
