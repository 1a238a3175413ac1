package app.valrodex.app.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.core.model.HistoryEventDto

/**
 * The backpack grid. Tapping the finds stack lists the collected finds, each leading to the map;
 * an item tied to a point leads there directly.
 */
@Composable
fun BackpackScreen(
    loadHistory: suspend () -> List<HistoryEventDto>,
    onBack: () -> Unit,
    onShowOnMap: (EntryTarget) -> Unit,
) {
    var events by remember { mutableStateOf<List<HistoryEventDto>?>(null) }
    var findsOpen by remember { mutableStateOf(false) }
    LaunchedEffect(loadHistory) { events = loadHistory() }
    Scaffold(topBar = { ValrodexTopBar(title = stringResource(R.string.account_row_backpack), onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            val loaded = events
            if (loaded == null) {
                Note(stringResource(R.string.account_history_loading))
                return@Column
            }
            val backpack = remember(loaded) { BackpackLogic.build(loaded) }
            Text(
                stringResource(R.string.account_backpack_slot_count, backpack.usedSlots, BackpackLogic.SLOT_COUNT) + " · " +
                    pluralStringResource(R.plurals.account_backpack_count, backpack.pieces, backpack.pieces),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
            if (backpack.items.isEmpty()) Note(stringResource(R.string.account_backpack_empty))
            backpack.slots.chunked(BackpackLogic.COLUMNS).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    row.forEach { item ->
                        Box(Modifier.weight(1f)) {
                            Slot(item) {
                                when {
                                    item?.kind == BackpackItemKind.FIND -> findsOpen = !findsOpen
                                    item?.pointId != null -> onShowOnMap(EntryTarget.Point(item.pointId))
                                }
                            }
                        }
                    }
                }
            }
            if (backpack.overflow > 0) Note(stringResource(R.string.account_backpack_overflow, backpack.overflow))
            if (findsOpen) {
                Spacer(Modifier.height(8.dp))
                AccountHistory.finds(loaded).forEach { entry ->
                    HistoryRow(entry.title, emptyList(), entry) { entry.target?.let(onShowOnMap) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Slot(item: BackpackItem?, onClick: () -> Unit) {
    val label = item?.let {
        stringResource(
            when (it.kind) {
                BackpackItemKind.FIND -> R.string.account_backpack_find_slot
                BackpackItemKind.CLOTHING -> R.string.account_backpack_clothing_slot
                BackpackItemKind.GADGET -> R.string.account_backpack_gadget_slot
            },
        )
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (item == null) 0.3f else 0.7f))
            .then(if (item != null) Modifier.clickable(onClick = onClick).semantics { contentDescription = label.orEmpty() } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (item == null) return@Box
        when (val icon = BackpackLogic.slotIcon(item)) {
            BackpackSlotIcon.FindMarker ->
                Image(painterResource(R.drawable.ic_find_marker), contentDescription = null, modifier = Modifier.fillMaxSize().padding(12.dp))
            is BackpackSlotIcon.Photo -> Icon(Icons.Filled.Image, contentDescription = null)
            is BackpackSlotIcon.Monogram -> Text(icon.text, style = MaterialTheme.typography.titleLarge)
        }
        if (BackpackLogic.showsCountBadge(item.count)) {
            Text(
                item.count.toString(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(horizontal = 6.dp),
            )
        }
    }
}
