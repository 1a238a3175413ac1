/*
 * Draws the lock or ban screen from an IntegrityStatus and runs two automatic re-checks. A loop
 * ticks once a second to refresh the clock, so the countdown redraws, and it calls onRetry once
 * the lock reaches zero. A one-time effect may ask for the activity-recognition permission and
 * calls onRetry after any answer. A banned status shows no countdown and never triggers the timed
 * retry.
 */
package app.valrodex.app.ui.integrity

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.core.integrity.IntegrityPolicy
import app.valrodex.core.integrity.IntegrityStatus
import kotlinx.coroutines.delay

/**
 * Shown instead of the tabs while play is locked or the account is banned. [onVerify] re-checks on
 * request; [onRetry] re-checks by itself once the lock runs out, and after the step-counter
 * permission prompt ([needsActivityPermission]) is answered.
 */
@Composable
fun IntegrityLockScreen(
    status: IntegrityStatus,
    onVerify: () -> Unit,
    onRetry: () -> Unit,
    needsActivityPermission: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // The clock is Compose state, so each tick's write recomposes the screen and recomputes
    // remaining.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val remaining = status.remainingSeconds(now)
    // Keyed on status: a new status cancels the old loop and starts a fresh one, so a retry that
    // returns a new lock restarts the countdown.
    LaunchedEffect(status) {
        while (true) {
            now = System.currentTimeMillis()
            // The loop breaks after one retry, so onRetry fires once per status. A ban keeps
            // ticking without ever retrying.
            if (!status.banned && status.remainingSeconds(now) == 0L) {
                onRetry()
                break
            }
            delay(1_000L)
        }
    }
    // The grant result is ignored: whether the permission is granted or denied, the lock is
    // checked again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onRetry() }
    LaunchedEffect(Unit) {
        // This is a runtime permission only from Android 10 (API 29), so older devices never see
        // the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && needsActivityPermission()) {
            permission.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (status.banned) {
            Text(stringResource(R.string.integrity_ban_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.integrity_ban_body), textAlign = TextAlign.Center)
        } else {
            Text(stringResource(R.string.integrity_lock_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.integrity_lock_body), textAlign = TextAlign.Center)
            // Shows minutes and zero-padded seconds, so a remaining value of 125 gives 2:05.
            Text(
                stringResource(R.string.integrity_lock_countdown, "%d:%02d".format(remaining / 60, remaining % 60)),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(stringResource(R.string.integrity_lock_strikes, status.strikes, IntegrityPolicy.BAN_AFTER_STRIKES))
            Text(stringResource(R.string.integrity_steps_hint), textAlign = TextAlign.Center)
        }
        // Shown in both the lock and the ban state whenever the status counts pending reports.
        if (status.pendingReports > 0) {
            Text(stringResource(R.string.integrity_offline_note), textAlign = TextAlign.Center)
        }
        Button(onClick = onVerify) { Text(stringResource(R.string.integrity_lock_recheck)) }
    }
}
