package app.valrodex.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.settings.SettingsInfoRow
import app.valrodex.core.crash.CrashReportCodec
import app.valrodex.core.crash.StoredCrashReport

/** The crash reports kept on this device, newest first; copying one copies its whole text. */
@Composable
fun CrashReportsScreen(reports: List<StoredCrashReport>, onBack: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    var copiedId by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { ValrodexTopBar(title = stringResource(R.string.crash_reports_title), onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.crash_reports_intro), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (reports.isEmpty()) Text(stringResource(R.string.crash_reports_empty), style = MaterialTheme.typography.bodyMedium)
            reports.sortedByDescending { it.report.occurredAtMs }.forEachIndexed { index, stored ->
                val report = stored.report
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (index == 0) Text(stringResource(R.string.crash_reports_last), style = MaterialTheme.typography.titleSmall)
                    Text(
                        stringResource(if (stored.sent) R.string.crash_reports_sent else R.string.crash_reports_pending_upload),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (stored.sent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                    SettingsInfoRow(stringResource(R.string.crash_reports_time), CrashReportCodec.displayTime(report.occurredAtMs))
                    SettingsInfoRow(stringResource(R.string.crash_reports_version), "${report.versionName} (${report.versionCode})")
                    SettingsInfoRow(stringResource(R.string.crash_reports_device), report.device)
                    SettingsInfoRow(stringResource(R.string.crash_reports_android), "${report.androidVersion} (API ${report.sdkInt})")
                    if (report.startupCrash) Text(stringResource(R.string.crash_reports_startup), color = MaterialTheme.colorScheme.error)
                    Text(stringResource(R.string.crash_reports_stack), style = MaterialTheme.typography.labelMedium)
                    Text(CrashReportCodec.stackPreview(report.stack), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(CrashReportCodec.encode(report)))
                        copiedId = report.id
                    }) {
                        Text(stringResource(if (copiedId == report.id) R.string.crash_reports_copied else R.string.crash_reports_copy))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
