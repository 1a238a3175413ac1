/*
 * Shows a full-screen startup overlay while `state.visible` is true. The overlay has the app name,
 * a title, an animated progress bar and one row per startup step, each with an icon, a label and a
 * status word. Once the overlay hides and the state carries notices, those notices fade in at the
 * bottom and vanish after a fixed time. `StartupGate` owns the notice timer, and
 * `StartupStepsPanel` draws the overlay and swallows touches. Small exhaustive `when` helpers map
 * each step, status and notice to a string, icon or color. The code only reads `StartupState` and
 * never changes it.
 */
package app.valrodex.app.ui.startup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import kotlinx.coroutines.delay

/**
 * How long notices stay up after the overlay hides: 6,000 ms, which is 6 seconds.
 */
private const val STARTUP_NOTICE_MS = 6_000L
/**
 * Each change in progress glides to its new value over this many milliseconds, so jumps in
 * `state.progress` never snap.
 */
private const val STARTUP_PROGRESS_ANIM_MS = 420

/** Full-screen startup overlay plus a short-lived notice shown once the overlay is gone. */
@Composable
fun StartupGate(
    state: StartupState,
    modifier: Modifier = Modifier,
) {
    // Kept as local state rather than derived from `state`, so it can turn false after the delay
    // even though `state.notices` is still non-empty.
    var noticesVisible by remember { mutableStateOf(false) }
    // The effect restarts whenever visibility or the notice list changes, cancelling a running
    // delay. Example: the overlay hides with [NoGps], so the flag goes true, waits 6 s, then goes
    // false. If the overlay reappears during the wait, the restarted effect sets false at once. An
    // empty list gives false with no delay.
    LaunchedEffect(state.visible, state.notices) {
        noticesVisible = !state.visible && state.notices.isNotEmpty()
        if (noticesVisible) delay(STARTUP_NOTICE_MS)
        // Reached after the delay, or straight away when nothing is shown. A cancelled effect
        // skips this line, but the restarted one sets the flag itself.
        noticesVisible = false
    }

    // Notices are the later child, so if they fade in while the overlay is still fading out, they
    // draw on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = state.visible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // `AnimatedVisibility` keeps this content composed during the fade-out, so the panel
            // still recomposes with `visible` false. That is why its progress target switches to
            // 1f.
            StartupStepsPanel(state = state)
        }
        AnimatedVisibility(
            visible = noticesVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Reads `state.notices` on each recomposition, so the text follows the current list
            // rather than a copy taken when the timer started.
            StartupNotices(state.notices)
        }
    }
}

@Composable
private fun StartupStepsPanel(
    state: StartupState,
) {
    // While visible, the bar tracks `state.progress`. Once hiding starts, the target becomes 1f,
    // so the bar fills during the fade-out. Example: progress 0.75 and visible turns false, so the
    // bar animates from 0.75 to 1 over 420 ms while the panel fades.
    val animatedProgress by animateFloatAsState(
        targetValue = if (state.visible) state.progress else 1f,
        animationSpec = tween(durationMillis = STARTUP_PROGRESS_ANIM_MS),
        label = "startup-progress",
    )
    // Remembered so the same source survives recomposition. Paired with `indication = null` below,
    // taps on the blocker show no ripple.
    val blocker = remember { MutableInteractionSource() }
    Box(
        // Swallows touches so nothing behind the overlay reacts.
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .clickable(
                interactionSource = blocker,
                indication = null,
                onClick = {},
            ),
    ) {
        // `systemBarsPadding` is applied here and not on the outer `Box`, so the background covers
        // the area behind the system bars while the text stays clear of them. `widthIn` caps the
        // content at 420dp on wide screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .systemBarsPadding()
                .padding(horizontal = 28.dp)
                .widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.startup_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(22.dp))
            LinearProgressIndicator(
                progress = { animatedProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
            Spacer(Modifier.height(18.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows follow list order. An empty list leaves just the header and the bar.
                state.steps.forEach { step ->
                    StartupStepRow(step)
                }
            }
        }
    }
}

@Composable
private fun StartupStepRow(
    state: StartupStepState,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 24dp slot around the 18dp icon keeps all labels lined up whichever icon is
        // shown.
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = statusIcon(state),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = statusTint(state.status),
            )
        }
        Spacer(Modifier.size(12.dp))
        // `weight(1f)` lets the label take the leftover width, which pushes the status word to the
        // row's end.
        Text(
            text = stepLabel(state.step),
            modifier = Modifier.weight(1f),
            color = labelColor(state.status),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = statusLabel(state.status),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun StartupNotices(
    list: List<StartupNotice>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each notice becomes its own rounded bubble, stacked in list order with 8dp gaps.
        list.forEach { notice ->
            Text(
                text = noticeText(notice),
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The `when` has no else branch, so any new `StartupStep` value fails to compile until it is
 * mapped here and in `stepIcon`.
 */
@Composable
private fun stepLabel(step: StartupStep): String = when (step) {
    StartupStep.Location -> stringResource(R.string.startup_step_location)
    StartupStep.Map -> stringResource(R.string.startup_step_map)
    StartupStep.Bots -> stringResource(R.string.startup_step_bots)
    StartupStep.Ar -> stringResource(R.string.startup_step_ar)
}

@Composable
private fun statusLabel(status: StartupStepStatus): String = when (status) {
    StartupStepStatus.Waiting -> stringResource(R.string.startup_status_waiting)
    StartupStepStatus.Active -> stringResource(R.string.startup_status_active)
    StartupStepStatus.Done -> stringResource(R.string.startup_status_done)
    StartupStepStatus.Skipped -> stringResource(R.string.startup_status_skipped)
    StartupStepStatus.Failed -> stringResource(R.string.startup_status_failed)
}

@Composable
private fun noticeText(notice: StartupNotice): String = when (notice) {
    StartupNotice.NoGps -> stringResource(R.string.startup_notice_no_gps)
    StartupNotice.NoBots -> stringResource(R.string.startup_notice_no_bots)
}

/**
 * Done and Failed replace the step's own icon with a check or a warning. Waiting, Active and
 * Skipped keep the step icon and are told apart only by `statusTint`.
 */
private fun statusIcon(row: StartupStepState): ImageVector = when (row.status) {
    StartupStepStatus.Waiting, StartupStepStatus.Active, StartupStepStatus.Skipped -> stepIcon(row.step)
    StartupStepStatus.Done -> Icons.Filled.Check
    StartupStepStatus.Failed -> Icons.Filled.Warning
}

private fun stepIcon(step: StartupStep): ImageVector = when (step) {
    StartupStep.Location -> Icons.Filled.LocationOn
    StartupStep.Map -> Icons.Filled.Map
    StartupStep.Bots -> Icons.Filled.Groups
    StartupStep.Ar -> Icons.Filled.PhotoCamera
}

/**
 * Waiting and Skipped share one tint at 55% alpha, so their icons look identical. Only the label
 * color and the status word distinguish them.
 */
@Composable
private fun statusTint(status: StartupStepStatus): Color = when (status) {
    StartupStepStatus.Waiting, StartupStepStatus.Skipped ->
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    StartupStepStatus.Active -> MaterialTheme.colorScheme.primary
    StartupStepStatus.Done -> MaterialTheme.colorScheme.primary
    StartupStepStatus.Failed -> MaterialTheme.colorScheme.error
}

/**
 * A Waiting label is dimmer (70% alpha) than a Skipped one (full `onSurfaceVariant`). Active and
 * Done share `onSurface` here and differ by icon and status word.
 */
@Composable
private fun labelColor(status: StartupStepStatus): Color = when (status) {
    StartupStepStatus.Waiting -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    StartupStepStatus.Active -> MaterialTheme.colorScheme.onSurface
    StartupStepStatus.Done -> MaterialTheme.colorScheme.onSurface
    StartupStepStatus.Skipped -> MaterialTheme.colorScheme.onSurfaceVariant
    StartupStepStatus.Failed -> MaterialTheme.colorScheme.error
}
