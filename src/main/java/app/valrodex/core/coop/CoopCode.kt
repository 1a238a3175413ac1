package app.valrodex.core.coop

/**
 * Lobby-code normalization: trim, uppercase, strip any character that isn't a
 * letter or digit (whitespace, dashes, dots — the confusing `I O 0 1` stay here
 * and are rejected by validation), cap at 8 (6 + 2 headroom).
 */
object CoopCode {
    const val CONFUSING = "0O1I"
    const val LENGTH = 6
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Null becomes "". For example, " ab-c 12.34x " gives "ABC1234X": eight characters, so it is
     * not complete.
     */
    fun normalize(raw: String?): String {
        return (raw ?: "")
            .trim()
            .uppercase()
            .filter { it.isLetterOrDigit() }
            .take(LENGTH + 2)
    }

    fun isComplete(normalized: String): Boolean = normalized.length == LENGTH

    /** Complete, and every char is in the join alphabet (rejects `I O 0 1`). */
    fun isValid(normalized: String): Boolean =
        isComplete(normalized) && normalized.all { it in ALPHABET }

    /**
     * No character of CONFUSING is in ALPHABET.
     */
    fun hasConfusingChar(normalized: String): Boolean = normalized.any { it in CONFUSING }
}
