package app.valrodex.core.crash

import android.content.Context
import java.io.File

/**
 * Crash reports as files in the app's private `crash-reports` folder, in the format of
 * [CrashReportCodec]. Only the newest [CrashReportCodec.MAX_STORED_REPORTS] are kept.
 */
class CrashReportStore(context: Context) {

    private val dir = File(context.applicationContext.filesDir, DIR_NAME)

    /** Every readable report, newest first. */
    fun list(): List<StoredCrashReport> =
        names().sortedDescending().mapNotNull(::read)

    /** Reports not uploaded yet, in upload order (newest first). */
    fun pending(): List<StoredCrashReport> =
        CrashReportCodec.pending(names()).mapNotNull(::read)

    /** Writes [report] (synchronously: the process may be about to die) and prunes old ones. */
    fun save(report: CrashReport, suffix: String) {
        dir.mkdirs()
        File(dir, CrashReportCodec.fileName(report.occurredAtMs, suffix)).writeText(CrashReportCodec.encode(report))
        CrashReportCodec.prune(names()).forEach { File(dir, it).delete() }
    }

    /** Renames the report to its sent name; its content stays. */
    fun markSent(fileName: String) {
        val file = File(dir, fileName)
        if (file.exists()) file.renameTo(File(dir, CrashReportCodec.sentName(fileName)))
    }

    private fun names(): List<String> = dir.list()?.toList().orEmpty()

    private fun read(fileName: String): StoredCrashReport? {
        val content = runCatching { File(dir, fileName).readText() }.getOrNull() ?: return null
        val report = CrashReportCodec.decode(fileName, content) ?: return null
        return StoredCrashReport(fileName, report, CrashReportCodec.isSent(fileName))
    }

    private companion object {
        const val DIR_NAME = "crash-reports"
    }
}
