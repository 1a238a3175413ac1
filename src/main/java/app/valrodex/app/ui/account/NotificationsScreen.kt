/*
 * Shows a scrolling feed of notifications, each with its title, body and creation time, and
 * reports every shown id to onMarkRead once the screen is composed. The unread set is taken once,
 * from the first composition's items and readIds. It is never recomputed, so the parent can update
 * readIds right away without the "new" pills going away.
 */
package app.valrodex.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import java.text.DateFormat
import java.util.Date

/**
 * The notification feed. Opening it marks every shown entry read; the "new" label keeps showing
 * on the entries that were unread when the screen opened.
 */
@Composable
fun NotificationsScreen(
    items: List<AppNotification>,
    readIds: Set<String>,
    onMarkRead: (Collection<String>) -> Unit,
    onBack: () -> Unit,
) {
    // Without keys this runs only on first composition. Example: items a, b, c with readIds {b}
    // gives {a, c}. After onMarkRead the parent's readIds become {a, b, c}, but a and c keep their
    // pill. Entries that arrive later are never in this set.
    val unreadAtOpen = remember { items.map { it.id }.filter { it !in readIds }.toSet() }
    // Keyed on items, so it fires after the first composition and again whenever the list changes
    // by equality. It passes every shown id, whether it was read before or not.
    LaunchedEffect(items) { onMarkRead(items.map { it.id }) }
    // Remembered so the formatter is built once and not on each recomposition. It uses the default
    // locale, with a medium date and a short time.
    val timeFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Scaffold(topBar = { ValrodexTopBar(title = stringResource(R.string.account_row_notifications), onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // An empty list shows only the note, and the loop below draws nothing.
            if (items.isEmpty()) Note(stringResource(R.string.account_notifications_empty))
            items.forEach { item ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight gives the title all leftover width, which pushes the pill to
                        // the end edge.
                        Text(item.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        // This checks the snapshot taken at open, not the live readIds.
                        if (item.id in unreadAtOpen) {
                            Spacer(Modifier.width(8.dp))
                            // The 999.dp radius is larger than half of any label height here, so
                            // the clip becomes a full pill.
                            Text(
                                stringResource(R.string.account_notifications_new),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onError,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(MaterialTheme.colorScheme.error)
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(item.body, style = MaterialTheme.typography.bodyMedium)
                    // Date takes createdAtMs as milliseconds since the epoch.
                    Text(
                        timeFormat.format(Date(item.createdAtMs)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The divider is inset by 20dp at the start to line up with the entry text. It
                // follows every entry, including the last.
                HorizontalDivider(modifier = Modifier.padding(start = 20.dp))
            }
        }
    }
}
