package app.valrodex.app.ui.character

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.ar.character.CharacterModelView
import app.valrodex.core.character.WardrobeCatalog
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.CharacterSlot

/**
 * Step values must stay contiguous from 0 to 3, because Next moves forward by assignment, Back
 * uses `step -= 1`, and the indicator shows `step + 1` of 4.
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
    val resolvedTitle = title ?: stringResource(R.string.character_title_create)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Editing starts on the look step; onboarding starts on the name step.
    var step by remember { mutableIntStateOf(if (onBack != null) STEP_LOOK else STEP_NAME) }
    var lookTab by remember { mutableStateOf(LookTab.Head) }
    var showBones by remember { mutableStateOf(false) }
    // This duplicates the `onBack != null` test used for the start step, so editing and onboarding
    // are told apart only by whether a back action was passed in.
    val isEditing = onBack != null

    // Keyed on `saved`, so `onDone` fires once when it turns true, not on every recomposition
    // while it stays true.
    LaunchedEffect(state.saved) { if (state.saved) onDone() }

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
                // In editing mode the screen opens on the look step, so the caller's back action
                // is reached only after stepping back through gender to name.
                onBack != null && step == STEP_NAME -> onBack
                // The outer braces are the when-branch and the inner braces are the lambda. On
                // step 2, for example, pressing back sets step to 1 and stays on this screen.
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
            if (!isEditing) {
                // The total of 4 is written out, so it has to match the number of STEP_ constants.
                // Step 0 reads as 1 of 4.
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
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = viewModel::onNameChange,
                        label = { Text(stringResource(R.string.character_name_label)) },
                        singleLine = true,
                        enabled = !state.isSaving,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The weighted spacer takes the leftover height so the error text and buttons
                    // sit at the bottom.
                    Spacer(Modifier.weight(1f))
                }

                STEP_GENDER -> {
                    /* 1 */ Hint(stringResource(R.string.character_gender_hint))
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
                    // The chip switches between the paper-doll preview and the model view. Both
                    // get the same appearance and the same 200 dp footprint, so the layout does
                    // not jump.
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
                            transparent = true,
                            modifier = Modifier.align(Alignment.CenterHorizontally).size(200.dp),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { viewModel.randomizeLook() }, enabled = !state.isSaving, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.character_randomize))
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Chip labels use the enum constant names directly, so renaming a LookTab
                        // entry changes the visible text.
                        LookTab.entries.forEach { tab ->
                            FilterChip(
                                selected = lookTab == tab,
                                onClick = { lookTab = tab },
                                label = { Text(tab.name) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))

                    // `a` is read once per composition and feeds the current-selection arguments
                    // for every tab below.
                    val a = state.appearance
                    when (lookTab) {
                        LookTab.Head -> {
                            // The weight lets the grid fill the remaining height and scroll inside
                            // it, which keeps the button row on screen.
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
                            // Accessories pass an explicit selected set because several can be
                            // equipped at once, unlike the single-choice slots above.
                            SlotGrid(WardrobeCatalog.accessories, a.accessory, !state.isSaving, { viewModel.onSlotChange(CharacterSlot.Accessory, it.id) }, Modifier.weight(1f), selected)
                        }
                        LookTab.Colors -> {
                            // Nine colour sections do not fit the remaining space, so this column
                            // scrolls on its own.
                            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                                // Each change copies the whole appearance with one field replaced
                                // and hands it to the view model. Other slots keep their current
                                // values.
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

                STEP_CONFIRM -> {
                    /* 3 */ Hint(stringResource(R.string.character_confirm_hint))
                    Spacer(Modifier.height(12.dp))
                    CharacterModelView(appearance = state.appearance, transparent = true, modifier = Modifier.align(Alignment.CenterHorizontally).size(180.dp))
                    Spacer(Modifier.height(12.dp))
                    // A blank handle shows a dash so the summary line never collapses to empty.
                    Text(state.handle.ifBlank { "—" }, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineSmall)
                    // `genderLabel` maps the gender to display text for the summary, the same way
                    // the chips do on the gender step.
                    Text(genderLabel(state.gender), modifier = Modifier.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                }
            }

            // The error is shown on whatever step is current, above the primary button, until the
            // view model clears it.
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
                        // Only the name step has a gate. If `validateName()` returns false, the
                        // wizard stays on the name step.
                        STEP_NAME -> if (viewModel.validateName()) step = STEP_GENDER
                        STEP_GENDER -> step = STEP_LOOK
                        STEP_LOOK -> step = STEP_CONFIRM
                        // Saving does not leave the screen here. Leaving happens through the
                        // `saved` effect above, which calls `onDone`.
                        STEP_CONFIRM -> viewModel.save()
                    }
                },
                enabled = !state.isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                val label = if (step == STEP_CONFIRM) {
                    if (isEditing) stringResource(R.string.common_save) else stringResource(R.string.character_enter_map)
                } else {
                    stringResource(R.string.common_next)
                }
                if (state.isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(label)
                }
            }

            // The outlined Back button is hidden on the name and confirm steps. On confirm, the
            // top bar back action still steps back.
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

private val SKIN_SWATCHES = listOf("#F6D7B0", "#E0AC69", "#C68642", "#8D5524", "#5C3317", "#3B2213")
/**
 * Swatches are "#RRGGBB" strings that are passed straight to ColorSection and stored on the
 * appearance.
 */
private val HAIR_SWATCHES = listOf("#1A1A1A", "#2C1A0E", "#4A3728", "#8B5A2B", "#C4A35A", "#D4D4D4", "#B71C1C", "#1565C0", "#6A1B9A")
private val EYE_SWATCHES = listOf("#2E7D32", "#3D5A80", "#5D4037", "#455A64", "#6A1B9A", "#212121", "#C62828")
/**
 * One cloth palette is shared by top, hat, bottom and accessory colours, so editing it changes the
 * choices for all four.
 */
private val CLOTH_SWATCHES = listOf(
    "#E8F5F2", "#FFFFFF", "#F4F4F4", "#9E9E9E", "#1A1A1A",
    "#C62828", "#E76F51", "#F4A261", "#F4D35E", "#43A047",
    "#2A9D8F", "#1565C0", "#3D5A80", "#6A1B9A", "#9B6B9E",
    "#EC407A", "#6D4C41", "#264653",
)
/**
 * Shoe and sole palettes are separate lists, so the two parts can be picked independently.
 */
private val SHOE_SWATCHES = listOf("#2B2B2B", "#5D4037", "#FFFFFF", "#C62828", "#1565C0", "#1B4D4A")
private val SOLE_SWATCHES = listOf("#EEEEEE", "#1A1A1A", "#C4A35A", "#5D4037", "#C62828", "#9E9E9E")
