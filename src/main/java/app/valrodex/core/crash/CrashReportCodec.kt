package app.valrodex.core.crash

import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Serialization and file-name rules for local crash reports. A report is a small, human-readable
 * text file. This object is pure and Android-free: it is the single place the on-disk format is
 * defined.
 *
 * On-disk format:
 * ```
 * Valrodex crash report
 * id: <id>
 * time: <ISO-8601 UTC instant>
 * timeMs: <epoch millis>
 * versionName: <version name>
 * versionCode: <version code>
 * device: <device description>
 * androidVersion: <release>
 * sdkInt: <sdk level>
 * startupCrash: <true|false>
 * processUptimeMs: <millis>
 * thread: <thread name>
 * --- stack ---
 * <jvm stack trace>
 * ```
 * The text before the `--- stack ---` marker is metadata (`key: value` lines); everything after
 * it is the stack trace. Sent reports keep their content and carry a `.sent` suffix.
 */
object CrashReportCodec {

    /**
     * These three literals are repeated inside NAME_PATTERN; change the pattern together with
     * them.
     */
    private const val PREFIX = "crash-"
    private const val EXTENSION = ".log"
    private const val SENT_MARKER = ".sent"

    /** Text that separates the metadata header from the stack trace. */
    private const val STACK_MARKER = "--- stack ---"

    private const val SEPARATOR = ": "
    private const val TRUNCATED = "…[przycięto"

    /** Cap on a stack trace uploaded to the server. */
    const val MAX_UPLOAD_STACK_CHARS = 20_000

    /** Default number of newest reports kept by [prune]. */
    const val MAX_STORED_REPORTS = 3

    /** Default number of non-blank stack lines in a [stackPreview]. */
    const val PREVIEW_LINES = 4

    // Accepts both pending and .sent files; the id segment is lowercase alphanumeric.
    private val NAME_PATTERN =
        Regex("""^crash-\d{8}T\d{9}Z-[0-9a-z]{4,16}\.log(\.sent)?$""")

    // Numeric-only so it is filename-safe and lexicographic == chronological ordering.
    private val fileStamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS'Z'", Locale.ROOT).withZone(ZoneId.of("UTC"))
    /**
     * decode falls back to Instant.parse on this text, so the output has to stay ISO-8601 with a
     * trailing Z.
     */
    private val isoStamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneId.of("UTC"))
    /**
     * No zone here on purpose: displayTime adds one with withZone, because formatting an Instant
     * without a zone throws.
     */
    private val displayStamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    /** File name for a report captured at [occurredAtMs] with unique [suffix]. */
    fun fileName(occurredAtMs: Long, suffix: String): String =
        PREFIX + fileStamp.format(Instant.ofEpochMilli(occurredAtMs)) + "-" + suffix + EXTENSION

    /** Report id for a stored file name: the unique suffix after the last dash. */
    fun reportId(fileName: String): String {
        // The order matters. ".sent" has to go first, or ".log" would not be the suffix of
        // "crash-<stamp>-k3f9.log.sent". That name gives "k3f9".
        val base = fileName.removeSuffix(SENT_MARKER).removeSuffix(EXTENSION)
        // The stamp has no dash, and NAME_PATTERN allows none in the id, so the last dash comes
        // just before the id.
        val dash = base.lastIndexOf('-')
        return if (dash >= 0) base.substring(dash + 1) else base
    }

    /** True for a crash report file (pending or already sent), false for anything else. */
    fun isReportName(fileName: String): Boolean = NAME_PATTERN.matches(fileName)

    /** True when [fileName] is an already-uploaded report. */
    fun isSent(fileName: String): Boolean = fileName.endsWith(SENT_MARKER)

    /** [fileName] with the sent marker appended (idempotent). */
    fun sentName(fileName: String): String =
        if (isSent(fileName)) fileName else fileName + SENT_MARKER

    /** UTC ISO-8601 instant with milliseconds. */
    fun isoTime(occurredAtMs: Long): String = isoStamp.format(Instant.ofEpochMilli(occurredAtMs))

    /**
     * Human device description, e.g. `Google Pixel 7`, with the device codename appended in
     * parentheses when it differs from the model. Blank parts are skipped.
     */
    fun describeDevice(manufacturer: String, model: String, device: String): String {
        // Only the first letter is raised, so "google" gives "Google" and the rest is kept as
        // given.
        val maker = manufacturer.trim().replaceFirstChar { it.uppercaseChar() }
        val base = listOf(maker, model.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        val code = device.trim()
        return when {
            base.isEmpty() -> code
            // manufacturer "google", model "Pixel 7", device "panther" gives "Google Pixel 7
            // (panther)". With an empty maker and model the result is just the codename, which may
            // be empty.
            code.isEmpty() || code.equals(model.trim(), ignoreCase = true) -> base
            else -> "$base ($code)"
        }
    }

    /**
     * Caps [stack] to [max] characters for upload, appending a truncation marker so a capped trace
     * is visibly partial. Blind prefix truncation.
     */
    fun truncateStack(stack: String, max: Int = MAX_UPLOAD_STACK_CHARS): String =
        if (stack.length <= max) stack
        else stack.take(max) + "\n$TRUNCATED ${stack.length - max} znaków]"

    /** A report's first [maxLines] non-blank stack lines. */
    fun stackPreview(stack: String, maxLines: Int = PREVIEW_LINES): String =
        stack.lineSequence().filter { it.isNotBlank() }.take(maxLines).joinToString("\n")

    /** Full JVM stack trace of `throwable`, as `printStackTrace` prints it, without trailing whitespace. */
    fun stackTrace(throwable: Throwable): String {
        val writer = StringWriter()
        // Closing the PrintWriter flushes it before the buffer is read.
        PrintWriter(writer).use { throwable.printStackTrace(it) }
        // This drops the final newline, so encode ends the file right after the last stack line.
        return writer.toString().trimEnd()
    }

    /** Short local-time label. [zone] defaults to the device zone. */
    fun displayTime(occurredAtMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        displayStamp.withZone(zone).format(Instant.ofEpochMilli(occurredAtMs))

    /** Readable on-disk text for [report]. */
    fun encode(report: CrashReport): String = buildString {
        // This title has no ": ", so decode skips it as a header field.
        appendLine("Valrodex crash report")
        appendLine("id$SEPARATOR${report.id}")
        appendLine("time$SEPARATOR${report.occurredAtIso}")
        appendLine("timeMs$SEPARATOR${report.occurredAtMs}")
        appendLine("versionName$SEPARATOR${report.versionName}")
        appendLine("versionCode$SEPARATOR${report.versionCode}")
        // Every value must stay on one line, because decode reads the header line by line and
        // drops lines without ": ".
        appendLine("device$SEPARATOR${report.device}")
        appendLine("androidVersion$SEPARATOR${report.androidVersion}")
        appendLine("sdkInt$SEPARATOR${report.sdkInt}")
        appendLine("startupCrash$SEPARATOR${report.startupCrash}")
        appendLine("processUptimeMs$SEPARATOR${report.processUptimeMs}")
        appendLine("thread$SEPARATOR${report.threadName}")
        // decode splits at the first occurrence of this marker, so it must come after every
        // metadata line.
        appendLine(STACK_MARKER)
        append(report.stack)
    }

    /**
     * Parses a stored report. Returns null when the file name is not a report name, or the text
     * lacks the stack marker, a non-blank stack or a valid timestamp. Unknown keys are ignored.
     */
    fun decode(fileName: String, content: String): CrashReport? {
        if (!isReportName(fileName)) return null
        // Only the first marker counts, so a marker-like line inside the stack stays part of the
        // stack.
        val markerIndex = content.indexOf(STACK_MARKER)
        if (markerIndex < 0) return null
        // This strips the newline after the marker and any edge whitespace. Inner lines are left
        // untouched.
        val stack = content.substring(markerIndex + STACK_MARKER.length).trim('\n', '\r', ' ', '\t')
        if (stack.isBlank()) return null

        val header = content.substring(0, markerIndex)
        val fields = header.lineSequence()
            .mapNotNull { line ->
                val separatorAt = line.indexOf(SEPARATOR)
                // A line with no ": ", or one starting with it, yields no field. A value may
                // itself contain ": ", since only the first occurrence splits. For a repeated key,
                // toMap keeps the last one.
                if (separatorAt <= 0) null
                else line.substring(0, separatorAt).trim() to line.substring(separatorAt + SEPARATOR.length).trim()
            }
            .toMap()

        // timeMs wins. The ISO time is used only when timeMs is missing or not a number, and with
        // neither the file is rejected.
        val occurredAtMs = fields["timeMs"]?.toLongOrNull()
            ?: fields["time"]?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: return null

        // Missing or unparsable fields fall back to empty, 0 or false. The id falls back to the
        // file name's suffix, and a stored time is kept verbatim even if it disagrees with timeMs.
        return CrashReport(
            id = fields["id"]?.takeIf { it.isNotBlank() } ?: reportId(fileName),
            occurredAtMs = occurredAtMs,
            occurredAtIso = fields["time"] ?: isoTime(occurredAtMs),
            versionName = fields["versionName"].orEmpty(),
            versionCode = fields["versionCode"]?.toIntOrNull() ?: 0,
            device = fields["device"].orEmpty(),
            androidVersion = fields["androidVersion"].orEmpty(),
            sdkInt = fields["sdkInt"]?.toIntOrNull() ?: 0,
            startupCrash = fields["startupCrash"]?.toBooleanStrictOrNull() ?: false,
            processUptimeMs = fields["processUptimeMs"]?.toLongOrNull() ?: 0L,
            threadName = fields["thread"].orEmpty(),
            stack = stack,
        )
    }

    /**
     * File names to delete so only the newest [keep] reports remain. The timestamp is zero-padded to
     * millisecond positions, so lexicographic order is chronological. Non-report names are never
     * pruned and never counted.
     */
    fun prune(names: Collection<String>, keep: Int = MAX_STORED_REPORTS): List<String> =
        names.filter(::isReportName)
            .sortedDescending()
            .drop(keep)

    /** Report names that have not been uploaded yet, newest first. */
    fun pending(names: Collection<String>): List<String> =
        names.filter { isReportName(it) && !isSent(it) }
            .sortedDescending()
}
