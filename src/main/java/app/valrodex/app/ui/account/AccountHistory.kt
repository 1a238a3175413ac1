package app.valrodex.app.ui.account

import app.valrodex.core.model.HistoryEventDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure mapping of backend history events into the Account lists
 * (journal, Trasy, Znajdźki). No Android, no network — fully unit-testable.
 */
object AccountHistory {

    private const val DASH = "—"

    /** Neutral Polish fallback titles in case of a missing API name. */
    private val FALLBACK_TITLES = mapOf(
        "run_completed" to "Trasa",
        "find_collected" to "Znajdźka",
    )

    /**
     * The default locale is read once, when the object initialises, and later changes are not
     * picked up.
     */
    private val TIME_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
    private val FULL_DATE_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.getDefault())

    /**
     * Filtered journal: every event except [HIDDEN_TYPES], in incoming
     * order, mapped to display rows with kind, find icon and wayfinding target.
     */
    fun journal(
        events: List<HistoryEventDto>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<AccountHistoryEntry> =
        events
            .filter { it.type !in HIDDEN_TYPES }
            .map { event ->
                AccountHistoryEntry(
                    id = event.id,
                    title = event.routeName?.takeIf { it.isNotBlank() }
                        ?: event.pointName?.takeIf { it.isNotBlank() }
                        ?: "",
                    timeText = formatTime(event.occurredAt, zone),
                    dayKey = dayKey(event.occurredAt, zone),
                    method = method(event.payload).takeIf { event.type == TYPE_FIND_COLLECTED },
                    kind = journalKind(event.type),
                    target = target(event),
                )
            }

    /** All run_completed events → route entries, in incoming order. */
    fun routes(
        events: List<HistoryEventDto>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<AccountHistoryEntry> = entries(events, TYPE_RUN_COMPLETED, zone) { it.routeName }

    /** All find_collected events → finds entries, in incoming order. */
    fun finds(
        events: List<HistoryEventDto>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<AccountHistoryEntry> = entries(events, TYPE_FIND_COLLECTED, zone) { it.pointName }

    /**
     * Callers must pass a type that is a key of FALLBACK_TITLES; getValue throws for any other
     * type once the title is blank.
     */
    private fun entries(
        events: List<HistoryEventDto>,
        type: String,
        zone: ZoneId,
        title: (HistoryEventDto) -> String?,
    ): List<AccountHistoryEntry> =
        events.asSequence()
            .filter { it.type == type }
            .map { event ->
                AccountHistoryEntry(
                    id = event.id,
                    title = title(event)?.takeIf { it.isNotBlank() } ?: FALLBACK_TITLES.getValue(type),
                    timeText = formatTime(event.occurredAt, zone),
                    dayKey = dayKey(event.occurredAt, zone),
                    method = method(event.payload).takeIf { type == TYPE_FIND_COLLECTED },
                    target = target(event),
                )
            }
            .toList()

    /**
     * Wayfinding target: finds with a pointId → point; otherwise a routeId
     * → route; otherwise a pointId → point; else null.
     */
    fun target(event: HistoryEventDto): EntryTarget? {
        // Trimmed so whitespace-only ids count as absent.
        val pointId = event.pointId?.trim().orEmpty()
        val routeId = event.routeId?.trim().orEmpty()
        return when {
            // Order matters: a find_collected event with both ids goes to its point, while any
            // other type with both ids goes to its route.
            event.type == TYPE_FIND_COLLECTED && pointId.isNotEmpty() ->
                EntryTarget.Point(pointId)
            routeId.isNotEmpty() -> EntryTarget.Route(routeId)
            pointId.isNotEmpty() -> EntryTarget.Point(pointId)
            else -> null
        }
    }

    /** Event type → journal kind (unknown types → [JournalKind.OTHER]). */
    fun journalKind(type: String?): JournalKind = when (type) {
        TYPE_RUN_STARTED -> JournalKind.RUN_STARTED
        TYPE_RUN_COMPLETED -> JournalKind.RUN_COMPLETED
        TYPE_RUN_ABANDONED -> JournalKind.RUN_ABANDONED
        TYPE_STOP_COMPLETED -> JournalKind.STOP_COMPLETED
        TYPE_FIND_COLLECTED -> JournalKind.FIND
        else -> JournalKind.OTHER
    }

    /**
     * Groups [entries] by calendar day, groups in order of first appearance.
     * "TODAY"/"YESTERDAY" are compared against [today]
     * (=device zone date by default) — everything else becomes a full date.
     */
    fun groupByDay(
        entries: List<AccountHistoryEntry>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<AccountHistoryDay> =
        entries
            .groupBy { it.dayKey }
            .map { (key, value) ->
                AccountHistoryDay(
                    kind = when (key) {
                        // Keys are ISO yyyy-MM-dd strings, the same form LocalDate.toString gives,
                        // so plain string equality works. today should be a date in the same zone
                        // the keys were built with, or TODAY and YESTERDAY shift by a day. The "—"
                        // key falls to EARLIER.
                        today.toString() -> DayKind.TODAY
                        today.minusDays(1).toString() -> DayKind.YESTERDAY
                        else -> DayKind.EARLIER
                    },
                    label = formatDayFull(key, zone),
                    // Keep the incoming order of entries within a group.
                    entries = value,
                )
            }

    /**
     * Find icon rule: non-null only when payload.method is one of the three
     * known methods (case-insensitive).
     * Missing/invalid/malformed payload → null, no icon, no crash.
     */
    fun method(payload: JsonElement?): CollectMethod? {
        // jsonObject and jsonPrimitive throw when the payload or its "method" value has another
        // JSON shape (array, JsonNull, nested object); runCatching turns that into null.
        // Lowercasing lets "GPS" match.
        val raw = runCatching {
            payload?.jsonObject?.get("method")?.jsonPrimitive?.content
        }.getOrNull()?.lowercase()
        return when (raw) {
            "gps" -> CollectMethod.GPS
            "puzzle" -> CollectMethod.PUZZLE
            "ar" -> CollectMethod.AR
            else -> null
        }
    }

    /** "14:30" of the instant in [zone], or "—" if [iso] is null/invalid. */
    fun formatTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso) ?: return DASH
        // The formatter has no zone of its own, and an Instant has no hour or minute field, so
        // formatting without withZone throws.
        return TIME_FORMAT.withZone(zone).format(instant)
    }

    /** The instant's local calendar day as "YYYY-MM-DD", or the "—" key. */
    fun dayKey(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        // Uses the same "—" sentinel as formatTime, so every unparsable timestamp lands in a
        // single day group.
        val instant = parse(iso) ?: return DASH
        return instant.atZone(zone).toLocalDate().toString()
    }

    /** "YYYY-MM-DD"-key → "DD.MM.YYYY"; input without a valid date: unchanged. */
    fun formatDayFull(dayKey: String, zone: ZoneId = ZoneId.systemDefault()): String {
        // Returning the key unchanged lets the "—" group keep "—" as its label.
        val day = runCatching { LocalDate.parse(dayKey) }.getOrNull() ?: return dayKey
        return FULL_DATE_FORMAT.withZone(zone).format(day)
    }

    /**
     * "YYYY-MM-DD"-key → short label "DD.MM" for the list trailing
     * date: "2026-05-09" → "09.05". Null/blank → "—";
     * input without three date parts: unchanged.
     */
    fun formatDayShort(dayKey: String?): String {
        // The "—" key is not blank and contains no hyphen, so it comes back unchanged after the
        // size check.
        if (dayKey.isNullOrBlank()) return DASH
        val parts = dayKey.split('-')
        // Only the part count is checked; the parts are not validated as numbers.
        if (parts.size != 3) return dayKey
        return "${parts[2]}.${parts[1]}"
    }

    /**
     * Blank input returns early; runCatching turns a DateTimeParseException into null.
     */
    private fun parse(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso) }.getOrNull()
    }

    /**
     * Matched case-sensitively against the backend type strings.
     */
    const val TYPE_RUN_STARTED = "run_started"
    const val TYPE_RUN_COMPLETED = "run_completed"
    const val TYPE_RUN_ABANDONED = "run_abandoned"
    const val TYPE_STOP_COMPLETED = "stop_completed"
    const val TYPE_FIND_COLLECTED = "find_collected"

    /** The only journal-hidden types (the rest flow through, unknown → OTHER). */
    val HIDDEN_TYPES: Set<String> = setOf("route_opened", "point_viewed")
}
