/*
 * Checks puzzle answers on the device: input is normalized, hashed with SHA-256 into lowercase
 * hex, then compared with a stored hash, so normalize feeds sha256Hex, which feeds matches.
 */
package app.valrodex.core.progress

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/** Client-side SHA-256 answer checks against normalized input. */
object PuzzleAnswers {
    /**
     * Trims, lowercases with the root locale and collapses whitespace runs to one space, so "  Foo
     * \t Bar " becomes "foo bar".
     */
    fun normalize(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(normalize(raw).toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * The expected hash is trimmed and compared ignoring case, so a stored uppercase hex digest
     * still matches.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun matches(
        raw: String,
        expectedHash: String,
    ): Boolean = sha256Hex(raw).equals(expectedHash.trim(), ignoreCase = true)
}
