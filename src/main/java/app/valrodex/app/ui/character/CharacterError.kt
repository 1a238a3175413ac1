package app.valrodex.app.ui.character

/** Why a character change did not apply. */
sealed interface CharacterError {
    data object NameTooShort : CharacterError
    data object NameTooLong : CharacterError
    /**
     * Keeps the underlying failure for callers to inspect or report.
     */
    data class SyncFailed(val cause: Throwable) : CharacterError
}
