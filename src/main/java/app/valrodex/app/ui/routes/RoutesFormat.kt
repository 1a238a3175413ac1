package app.valrodex.app.ui.routes

import app.valrodex.core.model.RouteDto
import java.util.Locale

object RoutesFormat {

    // ---------------------------------------------------------------------------
    // Polish plural form (1 training / 2 treningi / 5 treningów).
    // ---------------------------------------------------------------------------

    /** Polish plural form selector. Independent of resources so it's testable. */
    enum class PlForm { ONE, FEW, MANY }

    // ---------------------------------------------------------------------------
    // Duration template selectors.
    // ---------------------------------------------------------------------------

    /** Shape of the duration string for a route. */
    enum class DurationTemplate { MINUTES, HOURS_MINUTES, HOURS }

    /** Parsed duration split into hour/min components for the template. */
    data class Duration(val template: DurationTemplate, val hours: Int, val minutes: Int)

    // ---------------------------------------------------------------------------
    // Card-list pills.
    // ---------------------------------------------------------------------------

    /** Pill shape for the card list. */
    sealed interface Pill {
        data class DifficultyPill(val difficulty: Difficulty) : Pill
        data class LengthPill(val length: LengthClass) : Pill
        data class TagPill(val tag: String) : Pill
        data object SponsorPill : Pill
    }

    enum class Difficulty { EASY, MEDIUM, HARD }

    /** Length classification derived from `distanceMeters`. */
    enum class LengthClass { SHORT, MEDIUM, LONG }

    // -----------------------------------------------------------------------
    // Polish plural
    // -----------------------------------------------------------------------

    /**
     * Polish plural-form selector. Used by callers to pick the right
     * `<plurals>` branch (one / few / many); the *number rendering* is the
     * caller's job (use `%d`).
     *
     * Negative counts are treated by absolute value.
     */
    fun polishForm(count: Int): PlForm {
        val n = if (count < 0) -count else count
        if (n == 1) return PlForm.ONE
        val mod100 = n % 100
        if (mod100 in 12..14) return PlForm.MANY
        val mod10 = n % 10
        return when (mod10) {
            2, 3, 4 -> PlForm.FEW
            else -> PlForm.MANY
        }
    }

    // -----------------------------------------------------------------------
    // Duration template
    // -----------------------------------------------------------------------

    /**
     * Convert raw minutes into a [Duration] with the appropriate format:
     * - <100min: MINUTES
     * - >=100min x60: HOURS
     * - >=100min non-x60: HOURS_MINUTES
     *
     * Negative input is clamped to 0. Caller composes the actual string.
     */
    fun duration(totalMinutes: Int): Duration {
        val total = if (totalMinutes < 0) 0 else totalMinutes
        if (total < 100) {
            return Duration(DurationTemplate.MINUTES, hours = 0, minutes = total)
        }
        val h = total / 60
        val m = total % 60
        return if (m == 0) {
            Duration(DurationTemplate.HOURS, hours = h, minutes = 0)
        } else {
            Duration(DurationTemplate.HOURS_MINUTES, hours = h, minutes = m)
        }
    }

    // -----------------------------------------------------------------------
    // Locale-aware distance
    // -----------------------------------------------------------------------

    /**
     * Format a distance in meters:
     * - <1000m  -> the raw integer meter count as text.
     * - >=1000m -> the kilometer value rendered through `String.format` with
     *   the given [locale].
     *
     * Returns null for null/non-finite/negative input.
     */
    fun formatMeters(meters: Double?, locale: Locale = Locale.getDefault()): String? {
        if (meters == null || meters.isInfinite() || meters.isNaN() || meters < 0.0) {
            return null
        }
        return if (meters < 1000.0) {
            "${meters.toInt()}"
        } else {
            val km = meters / 1000.0
            String.format(locale, "%.1f", km)
        }
    }

    // -----------------------------------------------------------------------
    // City capitalization
    // -----------------------------------------------------------------------

    /**
     * Capitalize the first character of [city] for display. Locale-ROOT
     * uppercasing avoids Turkish-i surprises but works fine for PL/EN.
     * Null/blank input returns null so callers can drop the row entirely.
     */
    fun cityLabel(city: String?): String? {
        val trimmed = city?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val first = trimmed[0].toString().uppercase(Locale.ROOT)
        return first + trimmed.substring(1)
    }

    // -----------------------------------------------------------------------
    // Difficulty
    // -----------------------------------------------------------------------

    /** Map the lowercase JSON difficulty (`easy`/`medium`/`hard`) to an enum. */
    fun difficulty(raw: String?): Difficulty? = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "easy" -> Difficulty.EASY
        "medium" -> Difficulty.MEDIUM
        "hard" -> Difficulty.HARD
        else -> null
    }

    // -----------------------------------------------------------------------
    // Length class
    // -----------------------------------------------------------------------

    /**
     * Bucket distance meters into short/medium/long for the fallback pill.
     * Boundaries: 3000m / 8000m.
     */
    fun lengthClass(distanceMeters: Double?): LengthClass? {
        val d = distanceMeters ?: return null
        if (d.isInfinite() || d.isNaN() || d < 0.0) return null
        return when {
            d < 3000.0 -> LengthClass.SHORT
            d < 8000.0 -> LengthClass.MEDIUM
            else -> LengthClass.LONG
        }
    }

    // -----------------------------------------------------------------------
    // Card-list pill order: difficulty, tags, sponsor, length fallback
    // -----------------------------------------------------------------------

    /**
     * Pick the pills to render on a card-list row, in the order
     * difficulty, tags, sponsor; length only when none of those apply.
     * Tags are deduped and limited to [tagLimit].
     *
     * The order of pills in the returned list is the render order.
     */
    fun pills(route: RouteDto, tagLimit: Int = 2): List<Pill> {
        val out = mutableListOf<Pill>()
        // Difficulty pill is only rendered when difficulty is known.
        difficulty(route.difficulty)?.let { out += Pill.DifficultyPill(it) }
        // Then tags (deduped).
        for (tag in tags(route.tags, tagLimit)) {
            out += Pill.TagPill(tag)
        }
        // Then sponsor.
        if (route.sponsored) out += Pill.SponsorPill
        // Length pill is only the fallback when difficulty, tags and sponsor
        // are all absent (so callers don't see redundant pills).
        if (out.isEmpty()) {
            lengthClass(route.distanceMeters)?.let { out += Pill.LengthPill(it) }
        }
        return out
    }

    /** Dedup + slice tags to at most [limit]. Preserves original order. */
    fun tags(raw: List<String>, limit: Int = 2): List<String> {
        val seen = LinkedHashSet<String>()
        for (t in raw) {
            val trimmed = t.trim().trimStart('#').trim()
            if (trimmed.isEmpty()) continue
            seen += trimmed
        }
        return seen.toList().take(limit.coerceAtLeast(0))
    }

    // -----------------------------------------------------------------------
    // Cover URL prefix
    // -----------------------------------------------------------------------

    /**
     * Resolve a cover URL. Relative paths get [baseUrl] prepended; absolute
     * URLs (http/https) pass through unchanged. Null/blank input returns null.
     */
    fun coverUrl(raw: String?, baseUrl: String): String? {
        val cleaned = raw?.trim().orEmpty()
        if (cleaned.isEmpty()) return null
        if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) return cleaned
        return baseUrl.trimEnd('/') + "/" + cleaned.trimStart('/')
    }

    // -----------------------------------------------------------------------
    // Diacritic-insensitive normalization
    // -----------------------------------------------------------------------

    /**
     * Normalize text for diacritic-insensitive substring matching:
     * lowercase, then fold Polish letters to their ASCII base. `"Wawel"` ->
     * `"wawel"`, `"Łazienki Królewskie"` -> `"lazienki krolewskie"`.
     */
    fun normalizeForSearch(text: String?): String {
        val raw = text?.lowercase(Locale.ROOT).orEmpty()
        // Manual per-character fold of the Polish diacritic letters.
        val folded = buildString(raw.length) {
            for (ch in raw) {
                append(
                    when (ch) {
                        'ł' -> 'l'
                        'ą' -> 'a'
                        'ć' -> 'c'
                        'ę' -> 'e'
                        'ń' -> 'n'
                        'ó' -> 'o'
                        'ś' -> 's'
                        'ż' -> 'z'
                        'ź' -> 'z'
                        else -> ch
                    }
                )
            }
        }
        // .trim() drops leading/trailing whitespace so the substring-match path
        // doesn't penalize a stray space the user typed.
        return folded.trim()
    }

    /**
     * Returns true when the route matches the user's search [query]. Every
     * query token must match some haystack token built from
     * name/description/city/tags, either by:
     *  - exact substring, OR
     *  - 5+ char shared prefix (Polish stemmer-lite — `"wawelu"` vs `"wawel"`).
     *
     * Empty query always matches.
     */
    fun matches(route: RouteDto, query: String): Boolean {
        val tokens = normalizeForSearch(query)
            .split(' ')
            .filter { it.isNotBlank() }
        if (tokens.isEmpty()) return true
        val haystack = normalizeForSearch(
            listOfNotNull(route.name, route.description, route.city, route.tags.joinToString(" "))
                .joinToString(" ")
        ).split(' ').filter { it.isNotBlank() }
        return tokens.all { token ->
            haystack.any { hay -> tokenMatches(token, hay) }
        }
    }

    private fun tokenMatches(query: String, hay: String): Boolean {
        if (hay.contains(query)) return true
        if (query.length < SEARCH_STEM_MIN || hay.length < SEARCH_STEM_MIN) return false
        var prefix = 0
        val maxLen = minOf(query.length, hay.length)
        while (prefix < maxLen && query[prefix] == hay[prefix]) prefix++
        return prefix >= SEARCH_STEM_MIN
    }

    const val SEARCH_STEM_MIN = 5
}
