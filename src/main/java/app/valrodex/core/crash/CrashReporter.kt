/*
 * Turns an uncaught exception into a CrashReport of build, device, thread and uptime details,
 * saves it through CrashReportStore, then passes the crash to the handler that was set before
 * install. Each install call wraps the handler current at that moment, so a second call would save
 * each crash twice. toUploadRequest maps a stored report to the upload body, truncating the stack.
 */
package app.valrodex.core.crash

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import app.valrodex.app.BuildConfig
import app.valrodex.core.model.CrashReportRequest
import java.util.UUID

/**
 * Uncaught-exception handler: stores a [CrashReport] through [store], then hands the crash on to
 * the handler that was installed before it (which ends the process).
 */
class CrashReporter(context: Context, private val store: CrashReportStore) {

    @Suppress("unused")
    private val appContext = context.applicationContext

    fun install(app: Application) {
        // Read before replacing it, so the crash still reaches the earlier handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { store.save(capture(thread, error), newSuffix()) }
            // Runs even when saving failed, because runCatching swallows any error from capturing
            // or writing the report.
            previous?.uncaughtException(thread, error)
        }
    }

    private fun capture(thread: Thread, error: Throwable): CrashReport {
        val now = System.currentTimeMillis()
        // Milliseconds since this process started, on the elapsed-realtime clock; a crash 4 000 ms
        // in falls in 0 until 10 000 and counts as a startup crash.
        val uptime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        return CrashReport(
            id = newSuffix(),
            occurredAtMs = now,
            occurredAtIso = CrashReportCodec.isoTime(now),
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            device = CrashReportCodec.describeDevice(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(), Build.DEVICE.orEmpty()),
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            startupCrash = uptime in 0 until STARTUP_WINDOW_MS,
            processUptimeMs = uptime,
            threadName = thread.name,
            stack = CrashReportCodec.stackTrace(error),
        )
    }

    /**
     * First 8 hex digits of a random UUID with its dashes removed; the report id and the file
     * suffix are drawn separately, so they differ.
     */
    private fun newSuffix(): String = UUID.randomUUID().toString().replace("-", "").take(8)

    private companion object {
        /** A crash this soon after the process started counts as a crash during startup. */
        const val STARTUP_WINDOW_MS = 10_000L
    }
}

/** The upload body of a stored report. */
fun CrashReport.toUploadRequest(): CrashReportRequest = CrashReportRequest(
    stack = CrashReportCodec.truncateStack(stack),
    versionName = versionName,
    versionCode = versionCode,
    device = device,
    androidVersion = androidVersion,
    sdkInt = sdkInt,
    coldStart = startupCrash,
    threadName = threadName,
    occurredAt = occurredAtIso,
)
