package app.valrodex.app.ui.character

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.valrodex.core.character.WardrobeItem

// Three-column grid of wardrobe items for one slot.
@Composable
private fun SlotGrid(
    items: List<WardrobeItem>,
    gender: String,
    isWon: Boolean,
    onEquip: (WardrobeItem) -> Unit,
    modifier: Modifier = Modifier,
    equippedF: Set<String>? = null,
) {
    // Fixed at three columns, with 8dp gaps both ways.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys must be unique ids. Compose lazy grids reject duplicate keys, and stable keys keep
        // each tile's remembered state attached to its item when the list reorders.
        items(items = items, key = { it.id }) { item ->
            val female = item.asset?.kind == "sceneFemale" ||
                item.requiresGender == "female" || gender == "female"
            // The SlotView is rebuilt only when the item or the female flag changes, so
            // recompositions of the grid reuse it. It stays null for items without an asset.
            val slotView = remember(item, female) {
                item.asset?.let { asset ->
                    SlotView(
                        asset = asset.copy(useCdn = true),
                        female = female,
                        isWon = item.isWon,
                        isEquipped = equippedF?.contains(item.id)
                            ?: item.isEquipped,
                        isLooping = false,
                    )
                }
            }
            WardrobeSlot(
                item = item,
                gender = gender,
                isWon = isWon,
                onEquip = { onEquip(item) },
                slotView = slotView,
                assetCache = LocalAssetCache.current,
                tileVariant = if (isMaestrolab) TileVariant.Outfit else TileVariant.Slot,
                modifier = if (isMaestrolab) {
                    // The width comes from the three fixed columns. An aspect ratio of 2.1 makes
                    // these tiles wide and short, with a fixed height.
                    Modifier
                        .aspectRatio(2.1f)
                        .height(MAESTROLAB_TILE_HEIGHT)
                } else {
                    // At a 1.1 ratio, a 110dp column yields a 100dp-tall tile before the 188dp
                    // minimum is applied.
                    Modifier
                        .aspectRatio(1.1f)
                        .heightIn(min = 188.dp)
                },
            )
        }
    }
}

/**
 * FlowRow needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColorSection(
    label: String,
    selectedColor: String,
    swatches: List<String>,
    faceCanEditColors: Boolean,
    onSelect: (String) -> Unit,
) {
    // This drives both the dialog and the ring on the "+" swatch, so the ring stays visible while
    // the dialog is open.
    var showCustomColor by remember { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rainbow "+" opens the custom colour dialog.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(ColorSwatchSize)
                .clip(CircleShape)
                .background(
                    Brush.sweepGradient(
                        listOf(
                            0xFFFF3B30.toInt(),
                            0xFFFFCC00.toInt(),
                            0xFF34C759.toInt(),
                            0xFF007AFF.toInt(),
                            0xFFAF52DE.toInt(),
                            0xFFFF3B30.toInt(),
                        ).map { Color(it) },
                    )
                )
                .then(
                    if (showCustomColor) Modifier.border(SwatchSelectedStroke, ValrodexPrimary, CircleShape)
                    else Modifier
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { showCustomColor = true },
        ) { }
        // The selected ring appears only when colours are editable and the hex string matches
        // exactly. Because strings are compared, a case difference shows no selection.
        swatches.forEach { c ->
            Box(
                modifier = Modifier
                    .size(ColorSwatchSize)
                    .clip(CircleShape)
                    .background(parseHexColor(c))
                    .then(
                        if (faceCanEditColors && selectedColor == c)
                            Modifier.border(SwatchSelectedStroke, ValrodexPrimary, CircleShape)
                        else Modifier
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(c) },
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    if (showCustomColor) {
        // Applying a colour closes the dialog before the hex is forwarded. Dismissing only closes
        // it, leaving the selection unchanged.
        CustomColorDialog(
            selectedColor,
            onDismiss = { showCustomColor = false },
            onApply = { hex ->
                showCustomColor = false
                onSelect(hex)
            },
        )
    }
}
