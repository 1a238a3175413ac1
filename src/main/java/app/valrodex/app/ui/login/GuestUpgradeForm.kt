package app.valrodex.app.ui.login

/**
 * Pure, view-agnostic validation for the guest→account promotion form. Lives in its own
 * object (not inline in any view) so the rules are a single source of truth and unit-testable
 * without standing up a ViewModel or a Compose test.
 */
internal object GuestUpgradeForm {
    /** Minimum accepted password length. */
    const val MIN_PASSWORD_LENGTH = 8

    /**
     * validate checks these in declaration order and reports only the first one that fails.
     */
    sealed interface Error {
        /** Email was blank / whitespace-only. */
        data object EmailMissing : Error

        /** Email was present but not a plausible address. */
        data object EmailInvalid : Error

        /** Password shorter than [MIN_PASSWORD_LENGTH]. */
        data object PasswordTooShort : Error
    }

    /**
     * Returns the first validation [Error] for the given raw inputs, or null when the form is
     * submittable. Email is trimmed before the emptiness and shape checks; password is
     * intentionally *not* trimmed.
     */
    fun validate(
        email: String,
        password: String,
    ): Error? {
        // After trimming, whitespace-only input counts as missing rather than invalid.
        val trimmedEmail = email.trim()
        if (trimmedEmail.isEmpty()) {
            return Error.EmailMissing
        }
        if (!trimmedEmail.looksLikeEmail()) {
            return Error.EmailInvalid
        }
        // Length counts raw characters, so leading or trailing spaces count toward the eight.
        if (password.length < MIN_PASSWORD_LENGTH) {
            return Error.PasswordTooShort
        }
        return null
    }

    /**
     * Deliberately conservative: `local@domain.tld`, a single `@` with a non-empty local part, a
     * dotted domain, and no whitespace anywhere. This is a *pre-flight hint*, not a complete
     * address grammar.
     */
    private fun String.looksLikeEmail(): Boolean {
        if (any { it.isWhitespace() }) return false
        val atIndex = indexOf('@')
        // Require exactly one '@' and a non-empty local part.
        if (atIndex <= 0 || atIndex != lastIndexOf('@')) return false
        val domain = substring(atIndex + 1)
        // Domain needs a '.' with something before AND after it (rules out "a@com" / "a@com.").
        val lastDot = domain.lastIndexOf('.')
        // lastDot > 0 also rejects a domain that starts with '.', such as "a@.com".
        return lastDot > 0 && lastDot < domain.length - 1
    }
}
