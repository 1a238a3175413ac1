/*
 * Draws one settings section as a column. The column holds an optional title, an optional hint, a
 * rounded card that holds the caller's rows, and an optional footnote. The title, hint and note
 * text come from resource lookups on the section. Each part is shown only when its flag is set or
 * its lookup returns a value.
 */
package app.valrodex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Titled container for one settings section: optional title, optional hint, rounded card holding
 * the given rows, and optional footnote. [showTitle] controls whether the title row is shown.
 */
@Composable
internal fun SettingsSectionCard(
    section: SettingsSection,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Callers can turn the title off, for example when the screen already shows the section
        // name.
        if (showTitle) {
            Text(
                text = stringResource(section.titleRes()),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The hint's top gap depends on the title. With a title shown it gets 2.dp; without one it
        // is the first child and gets 0.dp, so no stray gap opens above it.
        section.hintRes()?.let {
            Text(
                text = stringResource(it),
                modifier = Modifier.padding(top = if (showTitle) 2.dp else 0.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Clip comes before background so the fill takes the 16.dp rounded corners. The inner
        // padding comes last so it insets the rows inside the card, not the card itself. The rows
        // are spaced 12.dp apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        // The footnote sits outside the card and is inset 4.dp on each side.
        section.noteRes()?.let {
            Text(
                text = stringResource(it),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
