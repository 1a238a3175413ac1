/*
 * Runs a character creation and editing flow in Compose. A remembered step counter picks which of
 * four panels fills the column: name, gender, look or confirmation. Every edit goes to
 * CharacterViewModel, and the screen redraws from its collected uiState. The bottom button moves
 * the flow forward: it gates the name step on validateName and calls save on the last step, after
 * which a LaunchedEffect keyed on the saved flag calls onDone. Colour sections open an HSV picker
 * dialog whose wheel, value bar and hex field share hue, saturation and value state and report a
 * #RRGGBB string back; small helpers convert between hex, RGB integers and HSV floats.
 */
package app.valrodex.app.ui.character

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.ar.character.CharacterModelView
import app.valrodex.core.character.WardrobeCatalog
import app.valrodex.core.character.WardrobeItem
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.CharacterSlot
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * These values must stay contiguous and in flow order, because back navigation does step - 1 and
 * the indicator shows step + 1 out of a fixed 4.
 */
private const val STEP_NAME = 0
private const val STEP_GENDER = 1
private const val STEP_LOOK = 2
private const val STEP_CONFIRM = 3

/**
 * Onboarding wizard + full appearance editor.
 *
 * `onBack == null` = first-time onboarding; anything else = editing an existing
 * character, which starts straight on the look step.
 */
@Composable
fun CharacterCreatorScreen(
    viewModel: CharacterViewModel,
    title: String? = null,
    onBack: (() -> Unit)? = null,
    onDone: () -> Unit,
) {
    // The resolved title is shown only in editing mode; onboarding builds its title from the
    // current step instead.
    val resolvedTitle = title ?: stringResource(R.string.character_title_create)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made while the screen is stopped arrive when it resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Editing starts on the look step; onboarding starts on the name step.
    var step by remember { mutableIntStateOf(if (onBack != null) STEP_LOOK else STEP_NAME) }
    // Step, tab and skeleton toggle use remember rather than rememberSaveable, so they are not
    // restored from saved instance state.
    var lookTab by remember { mutableStateOf(LookTab.Head) }
    var showBones by remember { mutableStateOf(false) }
    val isEditing = onBack != null

    // The effect is keyed on the saved flag, so it restarts each time the flag changes and calls
    // onDone only when the new value is true; if saved is already true on first composition,
    // onDone runs at once.
    LaunchedEffect(state.saved) { if (state.saved) onDone() }

    // The step title is resolved on every composition, although editing mode never shows it.
    val stepTitle = stringResource(
        when (step) {
            STEP_NAME -> R.string.character_step_name
            STEP_GENDER -> R.string.character_step_gender
            STEP_LOOK -> R.string.character_step_look
            else -> R.string.character_step_summary
        },
    )

    Scaffold(
        topBar = {
            // The caller's back action only applies on the first step; later steps go back one step.
            val topBarBack: (() -> Unit)? = when {
                // Editing starts on the look step, but it can step back to the name step, and only
                // there does the caller's onBack take over. Trace: start at 2, back to 1, back to
                // 0, then back leaves the screen. In onboarding, step 0 has no back arrow at all.
                onBack != null && step == STEP_NAME -> onBack
                // The outer braces are the when branch and the inner braces are the lambda it
                // yields, so tapping back decrements step.
                step > STEP_NAME -> { { step -= 1 } }
                else -> null
            }
            ValrodexTopBar(
                title = if (isEditing) resolvedTitle else stringResource(R.string.character_topbar_step, stepTitle),
                onBack = topBarBack,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The indicator appears only in onboarding; on the look step (value 2) it reports 3 of
            // 4.
            if (!isEditing) {
                Text(
                    text = stringResource(R.string.character_step_indicator, step + 1, 4),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(6.dp))
            }

            when (step) {
                STEP_NAME -> {
                    /* 0 */ Hint(stringResource(R.string.character_name_hint))
                    Spacer(Modifier.height(16.dp))
                    // The field is disabled while a save is running, so the name cannot change
                    // under an in-flight save.
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = viewModel::onNameChange,
                        label = { Text(stringResource(R.string.character_name_label)) },
                        singleLine = true,
                        enabled = !state.isSaving,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The weighted spacer takes the leftover height and pushes the error text and
                    // buttons to the bottom.
                    Spacer(Modifier.weight(1f))
                }

                STEP_GENDER -> {
                    /* 1 */ Hint(stringResource(R.string.character_gender_hint))
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip compares its own gender with state.gender, so exactly one chip
                        // shows as selected.
                        GenderChip(stringResource(R.string.character_gender_female), CharacterGender.Female, state.gender, viewModel::onGenderChange)
                        GenderChip(stringResource(R.string.character_gender_male), CharacterGender.Male, state.gender, viewModel::onGenderChange)
                        GenderChip(stringResource(R.string.character_gender_other), CharacterGender.Other, state.gender, viewModel::onGenderChange)
                    }
                    Spacer(Modifier.weight(1f))
                }

                STEP_LOOK -> {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.character_edit_look), style = MaterialTheme.typography.titleMedium)
                        FilterChip(
                            selected = showBones,
                            onClick = { showBones = !showBones },
                            label = { Text(stringResource(R.string.character_show_skeleton)) },
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The chip switches the preview between PaperDollPreview and
                    // CharacterModelView; both read the same appearance from state.
                    if (showBones) {
                        PaperDollPreview(
                            appearance = state.appearance,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            size = 200.dp,
                            transparent = true,
                        )
                    } else {
                        CharacterModelView(
                            appearance = state.appearance,
                            modifier = Modifier.align(Alignment.CenterHorizontally).size(200.dp),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Randomizing goes through the view model, and the previews pick up the
                        // result from the next uiState.
                        OutlinedButton(onClick = { viewModel.randomizeLook() }, enabled = !state.isSaving, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.character_randomize))
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // The chip row scrolls sideways, so tab chips that do not fit the width stay
                    // reachable.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Chip order follows the declaration order of LookTab entries.
                        LookTab.entries.forEach { tab ->
                            FilterChip(
                                selected = lookTab == tab,
                                onClick = { lookTab = tab },
                                label = { Text(stringResource(tab.label)) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // The appearance is captured once per composition for reading current
                    // selections; the colour callbacks below read state again when they fire.
                    val a = state.appearance
                    when (lookTab) {
                        LookTab.Head -> {
                            // The weight gives the lazy grid a bounded height inside the Column;
                            // an unbounded height would make a LazyVerticalGrid fail to measure.
                            SlotGrid(WardrobeCatalog.hair, a.hairStyle, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Hair, it.id) }, Modifier.weight(1f))
                        }
                        LookTab.Hats -> {
                            SlotGrid(WardrobeCatalog.hats, a.hat, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Hat, it.id) }, Modifier.weight(1f))
                        }
                        LookTab.Upper -> {
                            SlotGrid(WardrobeCatalog.tops, a.top, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Top, it.id) }, Modifier.weight(1f))
                        }
                        LookTab.Lower -> {
                            SlotGrid(WardrobeCatalog.bottoms, a.bottom, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Bottom, it.id) }, Modifier.weight(1f))
                        }
                        LookTab.Items -> {
                            // With nothing equipped, the "none" entry is shown as selected.
                            val selected = a.equippedAccessories().toSet().ifEmpty { setOf("acc_none") }
                            // Because a set of selected ids is passed, SlotGrid ignores
                            // a.accessory when marking tiles and uses only the equipped set.
                            SlotGrid(WardrobeCatalog.accessories, a.accessory, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Accessory, it.id) }, Modifier.weight(1f), selected)
                        }
                        LookTab.Colors -> {
                            // Nine colour sections overflow the remaining height, so this column
                            // scrolls inside its weighted space.
                            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                                // state is a delegated property, so state.appearance inside the
                                // callback is read when the swatch is tapped; the copy is
                                // therefore made from the latest appearance, not from the one
                                // captured in a.
                                ColorSection(stringResource(R.string.character_color_skin), a.skin, SKIN_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(skin = it)) }
                                ColorSection(stringResource(R.string.character_color_hair), a.hair, HAIR_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(hair = it)) }
                                ColorSection(stringResource(R.string.character_color_eyes), a.eyes, EYE_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(eyes = it)) }
                                ColorSection(stringResource(R.string.character_color_top), a.topColor, CLOTH_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(topColor = it)) }
                                ColorSection(stringResource(R.string.character_color_hat), a.hatColor, CLOTH_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(hatColor = it)) }
                                ColorSection(stringResource(R.string.character_color_bottom), a.bottomColor, CLOTH_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(bottomColor = it)) }
                                ColorSection(stringResource(R.string.character_color_shoes), a.shoeColor, SHOE_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(shoeColor = it)) }
                                ColorSection(stringResource(R.string.character_color_sole), a.soleColor, SOLE_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(soleColor = it)) }
                                ColorSection(stringResource(R.string.character_color_acc), a.accColor, CLOTH_SWATCHES, !state.isSaving) { viewModel.onAppearanceChange(state.appearance.copy(accColor = it)) }
                            }
                        }
                    }
                }

                // The confirmation step shows the model with the handle and gender; its button
                // saves instead of advancing.
                STEP_CONFIRM -> {
                    /* 3 */ Hint(stringResource(R.string.character_confirm_hint))
                    Spacer(Modifier.height(12.dp))
                    CharacterModelView(appearance = state.appearance, modifier = Modifier.align(Alignment.CenterHorizontally).size(180.dp))
                    Spacer(Modifier.height(12.dp))
                    // A blank handle is shown as a dash, so the line never collapses to empty
                    // text.
                    Text(state.handle.ifBlank { "—" }, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineSmall)
                    Text(genderLabel(state.gender), modifier = Modifier.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                }
            }

            // Errors sit above the main button on every step. SyncFailed adds the text of its
            // cause to the message.
            state.error?.let { err ->
                Text(
                    when (err) {
                        CharacterError.NameTooShort -> stringResource(R.string.character_error_name_too_short)
                        CharacterError.NameTooLong -> stringResource(R.string.character_error_name_too_long)
                        is CharacterError.SyncFailed -> stringResource(R.string.character_error_saved_locally_sync, errorText(err.cause))
                    },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
            }

            Button(
                onClick = {
                    when (step) {
                        // The step advances only when validateName returns true; otherwise the
                        // flow stays on the name step.
                        STEP_NAME -> if (viewModel.validateName()) step = STEP_GENDER
                        STEP_GENDER -> step = STEP_LOOK
                        STEP_LOOK -> step = STEP_CONFIRM
                        // save only starts the save. Leaving the screen happens through the saved
                        // flag and the LaunchedEffect above.
                        STEP_CONFIRM -> viewModel.save()
                    }
                },
                enabled = !state.isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The last step's label depends on the mode: save when editing, enter-map when
                // onboarding.
                val label = if (step == STEP_CONFIRM) {
                    if (isEditing) stringResource(R.string.common_save) else stringResource(R.string.character_enter_map)
                } else {
                    stringResource(R.string.common_next)
                }
                // While saving, a spinner replaces the label, and the button is disabled by the
                // same isSaving flag.
                if (state.isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(label)
                }
            }

            // The secondary Back button appears only on the gender and look steps; the name and
            // confirmation steps rely on the top bar.
            if (step > STEP_NAME && step < STEP_CONFIRM) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { step -= 1 }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_back))
                }
            }
        }
    }
}

/* ── colour swatch palettes ── */

private val ColorSwatchSize = 34.dp
/**
 * Selected swatches and grid tiles share this ring width.
 */
private val SwatchSelectedStroke = 3.dp
/** The app's mint primary, the ring of a selected swatch or tile. */
private val ValrodexPrimary = Color(0xFF2A9D8F)

/**
 * ColorSection marks a swatch as selected by plain string equality with the current colour, so
 * entries must be spelled exactly as the stored value to show the ring.
 */
private val SKIN_SWATCHES = listOf("#F6D7B0", "#E0AC69", "#C68642", "#8D5524", "#5C3317", "#3B2213")
private val HAIR_SWATCHES = listOf("#1A1A1A", "#2C1A0E", "#4A3728", "#8B5A2B", "#C4A35A", "#D4D4D4", "#B71C1C", "#1565C0", "#6A1B9A")
private val EYE_SWATCHES = listOf("#2E7D32", "#3D5A80", "#5D4037", "#455A64", "#6A1B9A", "#212121", "#C62828")
private val CLOTH_SWATCHES = listOf(
    "#E8F5F2", "#FFFFFF", "#F4F4F4", "#9E9E9E", "#1A1A1A",
    "#C62828", "#E76F51", "#F4A261", "#F4D35E", "#43A047",
    "#2A9D8F", "#1565C0", "#3D5A80", "#6A1B9A", "#9B6B9E",
    "#EC407A", "#6D4C41", "#264653",
)
private val SHOE_SWATCHES = listOf("#2B2B2B", "#5D4037", "#FFFFFF", "#C62828", "#1565C0", "#1B4D4A")
private val SOLE_SWATCHES = listOf("#EEEEEE", "#1A1A1A", "#C4A35A", "#5D4037", "#C62828", "#9E9E9E")

// HSV colour picker with a value bar, a hue/saturation wheel, a preview swatch
// and a hex entry field. A typed hex with zero value keeps the current value.
@Composable
private fun CustomColorDialog(
    initialHex: String,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit,
) {
    // The initial colour passes through normalizeHex with #FFFFFF as the fallback argument before
    // it seeds the picker.
    val base = CharacterAppearance.normalizeHex(initialHex, "#FFFFFF")
    // Every remembered value is keyed on base, so opening the dialog for a different colour resets
    // hue, saturation, value and the hex text.
    val start = remember(base) { hexToHsv(base) }
    val h = remember(base) { mutableFloatStateOf(start[0]) }
    val s = remember(base) { mutableFloatStateOf(start[1]) }
    // Value 0 is replaced by 1 so the wheel does not start fully black. Example: #000000 yields
    // (0, 0, 0), so v becomes 1 and the preview opens at #FFFFFF.
    val v = remember(base) { mutableFloatStateOf(if (start[2] <= 0f) 1f else start[2]) }
    val hexText = remember(base) { mutableStateOf(base) }
    // The preview is recomputed from h, s and v on every recomposition, and Apply sends this
    // preview, not the typed text.
    val preview = hsvToHex(h.value, s.value, v.value)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onApply(preview) }) { Text(stringResource(R.string.character_color_custom_apply)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.character_color_custom_cancel)) } },
        title = { Text(stringResource(R.string.character_color_custom)) },
        text = {
            Column {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bar and the wheel share the same three state holders, so dragging either
                    // one immediately redraws the other and the preview.
                    HsvValueBar(h.value, s.value, v.value, Modifier.size(26.dp, 176.dp)) { nv -> v.value = nv }
                    // The wheel reports hue and saturation together, and value stays whatever the
                    // bar last set.
                    HsvWheel(h.value, s.value, v.value, Modifier.size(176.dp)) { nh, ns -> h.value = nh; s.value = ns }
                }
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(parseHexColor(preview))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Dark text is used only on bright, pale previews. Example: v = 0.9 and s =
                    // 0.3 gives dark text, while v = 0.5 gives white.
                    Text(
                        preview,
                        color = if (v.value > 0.62f && s.value < 0.6f) Color(0xFF101014) else Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Input is uppercased and stripped to hex digits and '#', and a '#' is added if
                // missing. Example: typing 2a9d8f becomes #2A9D8F. Without a leading '#', at most
                // six digits are kept; with one, at most seven characters.
                OutlinedTextField(
                    value = hexText.value,
                    onValueChange = { raw ->
                        val filtered = raw.uppercase().filter { it.isDigit() || it in 'A'..'F' || it == '#' }
                        hexText.value = if (filtered.startsWith("#")) filtered.take(7) else "#" + filtered.take(6)
                        val hx = CharacterAppearance.normalizeHex(hexText.value, "")
                        if (hx.length == 7) {
                            // h, s and v are pushed only once the normalized text is a full
                            // 7-character colour; partial input changes only the text field.
                            val hsv = hexToHsv(hx)
                            h.value = hsv[0]
                            s.value = hsv[1]
                            // Typing #000000 gives s = 0 and leaves v as it was, so with v = 1 the
                            // preview shows #FFFFFF rather than black.
                            if (hsv[2] > 0f) v.value = hsv[2]
                        }
                    },
                    singleLine = true,
                    label = { Text(stringResource(R.string.character_color_custom_hex)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                // The RGB readout is derived from the preview, so it follows the wheel and bar
                // even when the hex field has not been updated.
                val rgb = hexToRgbInts(preview)
                Text(
                    "R ${rgb[0]} · G ${rgb[1]} · B ${rgb[2]}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
    )
}

/** Hex → HSV (hue 0..360, sat/val 0..1). */
private fun hexToHsv(hex: String): FloatArray {
    // Each channel is scaled to 0..1 before the standard max/min HSV derivation.
    val rgb = hexToRgbInts(hex) // [r,g,b] 0..255
    val r = rgb[0] / 255f
    val g = rgb[1] / 255f
    val b = rgb[2] / 255f
    val pMax = max(r, max(g, b))
    // d is the chroma, the spread between the largest and smallest channel.
    val d = pMax - kotlin.math.min(r, kotlin.math.min(g, b))
    var h = 0f
    // A grey has d = 0, so hue stays 0 and the division by d is never reached.
    if (d != 0f) {
        h = when (pMax) {
            // Example: #FF8000 gives r = 1, g ≈ 0.502, b = 0, so h ≈ 30.1. For #FF0080 the ratio
            // is −0.502, and the +6 then %6 lifts it to 5.498, so h ≈ 329.9 instead of a negative
            // angle.
            r -> (((g - b) / d) % 6f + 6f) % 6f * 60f
            g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
    }
    // Black (pMax = 0) gets saturation 0 instead of dividing by zero.
    val s = if (pMax == 0f) 0f else d / pMax
    // The maximum channel is the value component.
    return floatArrayOf(h, s, pMax)
}

/**
 * Radial hue/saturation wheel (angle = hue, radius = saturation), value fixed at
 * current v. Drawn with a sweep + radial gradient plus a darkening overlay for v.
 */
@Composable
private fun HsvWheel(
    hue: Float,
    saturation: Float,
    value: Float,
    modifier: Modifier = Modifier,
    onPick: (hue: Float, saturation: Float) -> Unit,
) {
    // Input and drawing share one coordinate system centred on the canvas, so a touch maps back to
    // exactly the hue and saturation the indicator would be drawn at.
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            // Only the first pointer is read, and any event with it pressed counts as a pick, so
            // both the initial press and every drag move update the colour.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: continue
                    if (change.pressed) {
                        change.consume()
                        // The radius uses the shorter side, matching the drawn circle on
                        // non-square canvases.
                        val radius = minOf(size.width, size.height) / 2f
                        val dx = (change.position.x - size.width / 2f)
                        val dy = (change.position.y - size.height / 2f)
                        // inverse of the indicator's angle = hue - 180
                        val h = ((Math.toDegrees(atan2(dy, dx).toDouble()) + 360.0 + 180.0) % 360.0).toFloat()
                        // Distance from the centre divided by the radius is the saturation.
                        // Half-way out gives 0.5, and touches beyond the rim clamp to 1.
                        val s = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
                        onPick(h, s)
                    }
                }
            }
        },
    ) {
        // minDimension gives the same radius the input handler computes from the pointer scope's
        // size.
        val radius = size.minDimension / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        // hue sweep around the wheel
        val sweep = Brush.sweepGradient(
            colors = (0..36).map { Color.hsv((it * 10f + 180f) % 360f, 1f, 1f) },
            center = center,
        )
        // The sweep has 37 stops at 10° steps starting at hue 180, so the canvas's 0° direction
        // (right) shows hue 180, which is the mapping the touch code inverts.
        drawCircle(brush = sweep, radius = radius, center = center)
        // saturation: white at center fading to transparent at the edge
        val radial = Brush.radialGradient(
            colors = listOf(Color.White, Color.White.copy(alpha = 0f)),
            center = center,
            radius = radius,
        )
        // White at the centre fading to clear at the rim makes saturation grow with the radius.
        drawCircle(brush = radial, radius = radius, center = center)
        // value darkening overlay (brightness < 1)
        if (value < 1f) {
            // Value is shown as a black veil. Example: v = 0.4 draws black at alpha 0.6 over the
            // whole wheel.
            drawCircle(color = Color.Black.copy(alpha = 1f - value), radius = radius, center = center)
        }
        // selection indicator
        val ang = Math.toRadians((hue - 180f).toDouble()) // sweep's 180° offset
        // Subtracting 180° undoes the sweep offset. Example: hue 180 at s = 1 lands on the right
        // rim, which is where a touch there picks hue 180.
        val ix = center.x + (Math.cos(ang) * radius * saturation).toFloat()
        val iy = center.y + (Math.sin(ang) * radius * saturation).toFloat()
        // A translucent dark disc is drawn first, then a white ring over it, so the marker stays
        // visible on both light and dark areas.
        drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 8.dp.toPx(), center = Offset(ix, iy))
        drawCircle(color = Color.White, radius = 8.dp.toPx(), center = Offset(ix, iy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3.dp.toPx()))
    }
}

/** Vertical brightness (value) bar at the current hue/saturation. */
@Composable
private fun HsvValueBar(
    hue: Float,
    saturation: Float,
    value: Float,
    modifier: Modifier = Modifier,
    onPick: (value: Float) -> Unit,
) {
    // The bar maps vertical position linearly to value, with 1 at the top and 0 at the bottom.
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: continue
                    if (change.pressed) {
                        change.consume()
                        // Example: on a 176 dp bar, a touch at the middle gives 0.5, and drags
                        // past either end clamp to 0 or 1.
                        onPick((1f - change.position.y / size.height).coerceIn(0f, 1f))
                    }
                }
            }
        },
    ) {
        // The top colour uses full brightness at the current hue and saturation, so the gradient
        // to black spans exactly the values the bar can pick.
        val base = Color.hsv(hue, saturation, 1f)
        drawRect(brush = Brush.verticalGradient(listOf(base, Color.Black)), size = size)
        // The marker's position is the inverse of the touch mapping: value 1 sits at y = 0.
        val iy = (1f - value) * size.height
        drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 7.dp.toPx(), center = Offset(size.width / 2f, iy))
        drawCircle(color = Color.White, radius = 7.dp.toPx(), center = Offset(size.width / 2f, iy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3.dp.toPx()))
    }
}

// Top-level helpers of the screen: colour conversion and
// small composables for hints, filter chips and labels.

/** Converts HSV (hue in degrees, saturation and value in 0..1) to `#RRGGBB`. */
private fun hsvToHex(h: Float, s: Float, v: Float): String {
    // c is the chroma, the part of the value that the saturation spreads across the channels.
    val c = v * s
    // Hue wrapped into [0, 360) and expressed in 60-degree sectors.
    val hh = ((h % 360f + 360f) % 360f) / 60f
    // x is the middle channel, rising and falling within each 60° sector.
    val x = c * (1 - abs(hh % 2 - 1))
    // m lifts all three channels so the largest one equals v.
    val m = v - c
    // Each sector fixes which channel gets c, which gets x and which gets 0. Example: (30, 1, 1)
    // gives hh = 0.5, x = 0.5, m = 0, so (1, 0.5, 0) becomes 255, 128, 0, which is #FF8000.
    val (r, g, b) = when {
        hh < 1f -> floatArrayOf(c, x, 0f)
        hh < 2f -> floatArrayOf(x, c, 0f)
        hh < 3f -> floatArrayOf(0f, c, x)
        hh < 4f -> floatArrayOf(0f, x, c)
        hh < 5f -> floatArrayOf(x, 0f, c)
        else -> floatArrayOf(c, 0f, x)
    }
    // Channels are rounded to the nearest integer here and clamped to 0..255 in rgbToHexInt.
    return rgbToHexInt(((r + m) * 255).roundToInt(), ((g + m) * 255).roundToInt(), ((b + m) * 255).roundToInt())
}

private fun hexToRgbInts(hex: String): IntArray {
    // Text that does not parse as base-16 becomes 0, so the result is black rather than an
    // exception.
    val v = CharacterAppearance.normalizeHex(hex, "#000000").removePrefix("#").toIntOrNull(16) ?: 0
    // The masks pull red, green and blue from bits 23..16, 15..8 and 7..0.
    return intArrayOf((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
}

/**
 * Clamping keeps every component to two digits; %02X pads with zeros and writes uppercase, so 5
 * becomes 05.
 */
private fun rgbToHexInt(r: Int, g: Int, b: Int): String =
    "#%02X%02X%02X".format(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))

@Composable
private fun Hint(text: String) {
    // Hints share the muted on-surface-variant colour used for secondary text.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun GenderChip(label: String, gender: CharacterGender, selected: CharacterGender, onSelect: (CharacterGender) -> Unit) {
    // Selection is derived from the passed current gender; the chip holds no state of its own.
    FilterChip(
        selected = selected == gender,
        onClick = { onSelect(gender) },
        label = { Text(label) },
    )
}

/** Localised label for a wardrobe item, by its stable id; unknown ids are shown as they are. */
@Composable
private fun wardrobeItemLabel(item: WardrobeItem): String {
    // The lookup keys on the item's stable id, so translated names do not depend on catalogue
    // order.
    val res = when (item.id) {
        "hair_mohawk" -> R.string.wardrobe_hair_mohawk
        "hair_ponytail" -> R.string.wardrobe_hair_ponytail
        "hair_bun" -> R.string.wardrobe_hair_bun
        "hair_long" -> R.string.wardrobe_hair_long
        "hair_curly" -> R.string.wardrobe_hair_curly
        "hair_bob" -> R.string.wardrobe_hair_bob
        "hair_short" -> R.string.wardrobe_hair_short
        "hair_none" -> R.string.wardrobe_hair_none
        "top_tee" -> R.string.wardrobe_top_tee
        "top_polo" -> R.string.wardrobe_top_polo
        "top_tank" -> R.string.wardrobe_top_tank
        "top_vest" -> R.string.wardrobe_top_vest
        "top_hoodie" -> R.string.wardrobe_top_hoodie
        "top_sweater" -> R.string.wardrobe_top_sweater
        "top_jacket" -> R.string.wardrobe_top_jacket
        "top_coat" -> R.string.wardrobe_top_coat
        "top_overalls" -> R.string.wardrobe_top_overalls
        "bottom_jeans" -> R.string.wardrobe_bottom_jeans
        "bottom_shorts" -> R.string.wardrobe_bottom_shorts
        "bottom_skirt" -> R.string.wardrobe_bottom_skirt
        "bottom_leggings" -> R.string.wardrobe_bottom_leggings
        "bottom_sport" -> R.string.wardrobe_bottom_sport
        "bottom_cargo" -> R.string.wardrobe_bottom_cargo
        "bottom_wide" -> R.string.wardrobe_bottom_wide
        "hat_cap" -> R.string.wardrobe_hat_cap
        "hat_beanie" -> R.string.wardrobe_hat_beanie
        "hat_bucket" -> R.string.wardrobe_hat_bucket
        "hat_beret" -> R.string.wardrobe_hat_beret
        "hat_cowboy" -> R.string.wardrobe_hat_cowboy
        "hat_brim" -> R.string.wardrobe_hat_brim
        "hat_none" -> R.string.wardrobe_hat_none
        "acc_glasses" -> R.string.wardrobe_acc_glasses
        "acc_headphones" -> R.string.wardrobe_acc_headphones
        "acc_scarf" -> R.string.wardrobe_acc_scarf
        "acc_gloves" -> R.string.wardrobe_acc_gloves
        "acc_bow" -> R.string.wardrobe_acc_bow
        "acc_lantern" -> R.string.wardrobe_acc_lantern
        "acc_backpack" -> R.string.wardrobe_acc_backpack
        "acc_bag" -> R.string.wardrobe_acc_bag
        "acc_none" -> R.string.wardrobe_acc_none
        else -> null
    }
    // An id without a string resource shows as the raw id rather than an empty label.
    return res?.let { stringResource(it) } ?: item.id
}

/** Localised label for a gender. */
@Composable
private fun genderLabel(gender: CharacterGender): String = stringResource(
    when (gender) {
        // The when is an expression over an enum, so adding a CharacterGender value stops
        // compilation here until the new value gets a label.
        CharacterGender.Female -> R.string.character_gender_female
        CharacterGender.Male -> R.string.character_gender_male
        CharacterGender.Other -> R.string.character_gender_other
    },
)

/** Parse a hex colour (normalized, grey fallback) into a Compose colour. */
private fun parseHexColor(hex: String): Color {
    // android.graphics.Color.parseColor throws IllegalArgumentException on text it cannot parse.
    // Only red, green and blue are copied, so the result is always opaque.
    val c = android.graphics.Color.parseColor(CharacterAppearance.normalizeHex(hex, "#888888"))
    return Color(android.graphics.Color.red(c) / 255f, android.graphics.Color.green(c) / 255f, android.graphics.Color.blue(c) / 255f)
}

// Three-column grid of wardrobe items for one slot.
@Composable
private fun SlotGrid(
    items: List<WardrobeItem>,
    selectedId: String,
    enabled: Boolean,
    onSelect: (WardrobeItem) -> Unit,
    modifier: Modifier = Modifier,
    selectedIds: Set<String>? = null,
) {
    // The grid's height comes from the caller's modifier; here it is the weighted space on the
    // look step.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Ids serve as item keys, and lazy grids reject duplicate keys, so each slot list needs
        // unique ids.
        items(items = items, key = { it.id }) { item ->
            // A multi-choice slot passes the set of equipped ids; a single-choice slot its one id.
            val selected = selectedIds?.contains(item.id) ?: (item.id == selectedId)
            // The same shape both clips the tile and outlines it when selected, so the ring
            // follows the rounded corners.
            val shape = RoundedCornerShape(12.dp)
            // clickable sits after clip, so the touch ripple is clipped to the rounded tile;
            // disabled tiles ignore taps during a save.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .aspectRatio(1.1f)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .then(if (selected) Modifier.border(SwatchSelectedStroke, ValrodexPrimary, shape) else Modifier)
                    .clickable(enabled = enabled) { onSelect(item) }
                    .padding(8.dp),
            ) {
                // The tint circle takes the space left after the label and stays round through
                // aspectRatio(1f).
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(CircleShape)
                        .background(parseHexColor(item.previewTint)),
                )
                Spacer(Modifier.height(4.dp))
                // Labels are capped to one line so every tile keeps the same height.
                Text(wardrobeItemLabel(item), style = MaterialTheme.typography.labelMedium, maxLines = 1)
            }
        }
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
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
    // Each section remembers its own dialog flag, so opening the picker in one section does not
    // affect another.
    var showCustomColor by remember { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
    // Swatches wrap onto new lines when a palette is wider than the screen.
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
        // A swatch shows the ring only when faceCanEditColors is true and its string equals the
        // current colour; a custom colour missing from the palette highlights none.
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
    // The spacer separates this section from the next one in the scrolling column.
    Spacer(Modifier.height(10.dp))
    // The dialog starts from the current colour, and Apply closes it before passing the new hex
    // through the same onSelect the swatches use.
    if (showCustomColor) {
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
