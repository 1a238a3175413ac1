package app.valrodex.app.ui.account

import app.valrodex.app.R
import app.valrodex.core.model.BadgeDto
import app.valrodex.core.model.BadgeSummaryDto
import app.valrodex.core.model.BadgesResponse
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Pure formatting for the Achievements (badges) tab. All text is formatted
 * HERE so the row binds it verbatim and stays formatting-free, and so the
 * logic unit-tests without an Android context.
 *
 * All progress is formatted from the RAW payload progress/target plus the
 * RAW unit ("meters" | "flag" | anything else as a count).
 */
object AccountBadges {

    /** km below this is shown with one decimal; from it up as an integer. */
    private const val KM_INTEGER_FROM = 10.0

    /**
     * Single place distances become kilometres:
     *  - < 10 km → one decimal ("0.2"); ≥ 10 km → whole kilometres ("12").
     */
    fun formatKmValue(meters: Double, locale: Locale = Locale.getDefault()): String {
        // Metres to kilometres: 3,400 m gives 3.4 and shows "3.4"; 12,000 m gives 12 and shows
        // "12". Non-finite input is not caught here, only in formatKm.
        val km = meters / 1000.0
        return if (km >= KM_INTEGER_FROM) {
            // %.0f rounds half up, so 12,500 m shows "13".
            String.format(locale, "%.0f", km)
        } else {
            // The locale sets the decimal separator, so 3,400 m shows as "3,4" under a Polish
            // locale.
            String.format(locale, "%.1f", km)
        }
    }

    /** A kilometre value WITH the "km" suffix (the target side: "/ 3.4 km"). */
    fun formatKm(meters: Double, locale: Locale = Locale.getDefault()): String =
        "${formatKmValue(if (meters.isFinite()) meters else 0.0, locale)} km"

    /**
     * Caption for count-like values: values within 0.05 of a whole number
     * are shown WITHOUT a decimal ("2", "12"); other fractions show one
     * decimal ("1.5"). Non-finite values → "—".
     */
    fun formatCount(value: Double, locale: Locale = Locale.getDefault()): String {
        // Checked first because roundToLong throws on NaN.
        if (!value.isFinite()) return DASH
        val rounded = value.roundToLong()
        // Tolerance example: 2.96 shows "3", 2.3 shows "2.3", 1.5 shows "1.5".
        return if (abs(value - rounded) < 0.05) {
            String.format(locale, "%d", rounded)
        } else {
            String.format(locale, "%.1f", value)
        }
    }

    /**
     * Progress/target caption from the RAW payload — null for unit "flag"
     * (flags show only a locked/earned state text, no bar, no caption).
     *
     * Unit rendering:
     *  - "meters"   → distance in km ("3.4 / 12 km")
     *  - any other  → counts ("3 / 6", "1.5 / 3")
     */
    fun progressText(
        progress: Double,
        target: Double,
        unit: String,
        locale: Locale = Locale.getDefault(),
    ): String? = when (unit) {
        "flag" -> null
        "meters" -> "${formatKmValue(progress, locale)} / ${formatKm(target, locale)}"
        else -> "${formatCount(progress, locale)} / ${formatCount(target, locale)}"
    }

    /** The locked/earned state word for a "flag" unit. */
    fun stateRes(earned: Boolean): Int =
        if (earned) R.string.badge_state_earned else R.string.badge_state_locked

    /** Units with a real progress bar; "flag" shows a state text instead. */
    fun showsProgressBar(unit: String): Boolean = unit != "flag"

    /**
     * Earn date as display string (unlocked badges only): API date "2026-05-28T…"
     * → "28.05.2026" in the device zone. Missing/invalid → null.
     */
    fun formatEarnedDate(
        iso: String?,
        locale: Locale = Locale.getDefault(),
    ): String? {
        // Trimming first makes a whitespace-only value count as missing.
        val raw = iso?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return runCatching {
            // Instant.parse needs an ISO instant with a zone designator; anything else throws and
            // becomes null. The calendar day is taken in the device zone, so an instant shortly
            // before UTC midnight can show the next day in zones east of UTC.
            Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy", locale))
        }.getOrNull()
    }

    /** Projects one backend badge into its display row (strings formatted here). */
    fun row(dto: BadgeDto, locale: Locale = Locale.getDefault()): BadgeRow =
        BadgeRow(
            id = dto.id,
            nameRes = BadgeCatalog.nameRes(dto.id),
            descRes = BadgeCatalog.descRes(dto.id),
            artRes = BadgeCatalog.artworkRes(dto.id),
            earned = dto.earned,
            fraction = dto.fraction,
            progressText = progressText(dto.progress, dto.target, dto.unit, locale),
            stateRes = if (dto.unit == "flag") stateRes(dto.earned) else null,
            showsProgressBar = showsProgressBar(dto.unit),
            earnedDateText = if (dto.earned) formatEarnedDate(dto.earnedAt, locale) else null,
        )

    /** Backend order preserved, null-safe. */
    fun rows(
        response: BadgesResponse?,
        locale: Locale = Locale.getDefault(),
    ): List<BadgeRow> = (response?.badges.orEmpty()).map { row(it, locale) }

    /** Chip value "«unlocked»/«total»", or ONLY "—" (never "0/0"). */
    fun chipValue(summary: BadgeSummaryDto?): String =
        if (summary == null || summary.total <= 0) DASH
        else "${summary.unlocked.coerceAtLeast(0)}/${summary.total}"

    /** Whether the refresh note is visible: data is shown but the refresh failed. */
    fun showsStaleNote(hasData: Boolean, failed: Boolean): Boolean =
        hasData && failed

    /**
     * Public so callers can test for the placeholder that formatCount and chipValue return.
     */
    const val DASH = "—"
}
