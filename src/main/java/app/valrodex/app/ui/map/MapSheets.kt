/*
 * Draws the map's bottom sheets: a character info sheet, a draggable panel for a map point, and a
 * standalone puzzle answer dialog. The point panel keeps its visible height in pixels in panelTop.
 * Drags write that value directly, an Animatable moves it toward anchor heights, and
 * onHeightChange reports it outward in dp. The caller owns the anchor: a tap flips it through
 * toggleAnchor, and a released drag picks the nearer of the collapsed and expanded heights in
 * settleToNearest. A drag released below the dismiss threshold animates to zero and then calls
 * onDismiss. While resting expanded, the panel wraps its content, and the measured height becomes
 * the expanded target.
 */
package app.valrodex.app.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.character.PaperDollPreview
import app.valrodex.app.ui.common.ValrodexBottomSheet
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.unlockRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/** Максимальная доля высоты экрана для раскрытой панели точки. */
const val PointPanelMaxHeightFraction = 0.72f
val PointPanelHeightFallback = 168.dp

/**
 * Shows the character's preview, handle and gender line above a scrolling text block and three
 * full-width buttons. onOpenProfile defaults to a no-op, so the profile button does nothing unless
 * the caller supplies it.
 */
@Composable
fun CharacterInfoSheet(
    character: PlayerCharacter,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onOpenProfile: () -> Unit = {},
) {
    ValrodexBottomSheet(onDismiss = onDismiss, key = character.userId) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PaperDollPreview(character.appearance, Modifier, 72.dp, false)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    text = character.handle,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The gender label is passed as a format argument into the location/gender string
                // resource.
                Text(
                    text = stringResource(
                        R.string.character_sheet_location_gender,
                        genderLabel(character.gender),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The weight gives this scrolling text block only the height left after the header,
        // spacers and buttons, so the buttons stay visible on short screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.character_sheet_summary),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                stringResource(R.string.character_sheet_sync_note),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onOpenProfile, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.character_profile_stats))
        }
        Button(
            onClick = onEdit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text(stringResource(R.string.character_modify))
        }
        // The close button calls the same onDismiss that the sheet uses for its own dismissal.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 20.dp),
        ) {
            Text(stringResource(R.string.common_close))
        }
    }
}

/**
 * Panel for one map point, with a draggable header and action rows chosen from the flags. It
 * reports its current height through onHeightChange and leaves anchor and dismissal state to the
 * caller.
 */
@Composable
fun PointInfoSheet(
    point: PointDto,
    approachActive: Boolean = false,
    approachLoading: Boolean = false,
    collected: Boolean = false,
    nearEnough: Boolean = false,
    collectBusy: Boolean = false,
    /** Нужен режим AR (`point_ar_hint`). */
    arFind: Boolean = false,
    anchor: RoutePanelAnchor = RoutePanelAnchor.Peek,
    onAnchorChange: (RoutePanelAnchor) -> Unit = {},
    onLeadToPoint: () -> Unit = {},
    onStopNavigation: () -> Unit = {},
    onOpenAr: () -> Unit = {},
    onCollect: () -> Unit = {},
    onCollectWithPuzzle: (String) -> Unit = {},
    onDismiss: () -> Unit,
    onHeightChange: (Dp) -> Unit = {},
) {
    val unlock = point.unlockRules()
    // The puzzle dialog state is local. Cancelling hides the dialog but keeps the typed text, and
    // only a confirm clears it.
    var showPuzzle by remember { mutableStateOf(false) }
    var puzzleAnswer by remember { mutableStateOf("") }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The platform touch slop: header movement must pass this distance before it counts as a
    // vertical drag rather than a tap.
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val panelShape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
    // Picks the larger fallback expanded height when the panel has not been measured yet.
    val hasDescription = !point.description.isNullOrBlank()
    if (showPuzzle) {
        AlertDialog(
            onDismissRequest = { showPuzzle = false },
            title = { Text(stringResource(R.string.puzzle_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(unlock.puzzlePrompt ?: stringResource(R.string.puzzle_prompt_collect_fallback))
                    TextField(
                        value = puzzleAnswer,
                        onValueChange = { puzzleAnswer = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onCollectWithPuzzle(puzzleAnswer)
                    showPuzzle = false
                    puzzleAnswer = ""
                }) {
                    Text(stringResource(R.string.common_check))
                }
            },
            dismissButton = {
                TextButton(onClick = { showPuzzle = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The floor of 1px keeps the height fraction and the clamp ranges below positive when the
        // constraints report zero height.
        val maxHPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        // Collapsed height depends on state: 96dp while an approach is active, 168dp for an
        // uncollected collectible so its collect row fits, otherwise 148dp. At density 2 these are
        // 192, 336 and 296 px.
        val collapsedPx = with(density) {
            when {
                approachActive -> 96.dp.toPx()
                point.kind == "collectible" && !collected -> 168.dp.toPx()
                else -> 148.dp.toPx()
            }
        }
        // Ниже этой высоты отпущенная панель закрывается.
        val dismissThresholdPx = collapsedPx * 0.55f
        // Example: a 2000px-tall box allows a panel height of at most 1440px.
        val maxPx = maxHPx * PointPanelMaxHeightFraction
        // Zero means not measured yet. The key resets the value for each new point, so one point's
        // content height never sizes another point's panel.
        val measuredPx = remember(point.id) { mutableFloatStateOf(0f) }
        // A measurement counts only if it exceeds the collapsed height by more than 1px, and it is
        // capped at maxPx. Otherwise the fallback adds 160dp (with a description) or 48dp to the
        // collapsed height. Example at density 2 with a description: 296 + 320 = 616px.
        val expandedTargetPx = if (measuredPx.floatValue > collapsedPx + 1f) {
            measuredPx.floatValue.coerceAtMost(maxPx)
        } else {
            val expandedPx = with(density) { (if (hasDescription) 160 else 48).dp.toPx() }
            (expandedPx + collapsedPx).coerceAtMost(maxPx)
        }
        // Maps an anchor to a panel height in pixels; Peek is the collapsed height and Half is the
        // expanded target.
        fun topAnchorFor(a: RoutePanelAnchor): Float = when (a) {
            RoutePanelAnchor.Peek -> collapsedPx
            RoutePanelAnchor.Half -> expandedTargetPx
        }
        // Despite the name, this holds the panel's visible height from the bottom, not a top
        // offset. It starts at the current anchor's height and restarts for each point id.
        val panelTop = remember(point.id) { mutableFloatStateOf(topAnchorFor(anchor)) }
        // Not keyed by point, so a drag flag survives a point change; the dismissal callback
        // clears it.
        val dragging = remember { mutableStateOf(false) }
        // Created once. Every animation first snaps it to panelTop, so it always starts from the
        // height actually shown.
        val settleAnim = remember {
            Animatable(topAnchorFor(anchor))
        }
        // Expanded only while at rest on Half. A drag turns it off at once, so the height follows
        // panelTop instead of the content.
        val expanded = !dragging.value && anchor == RoutePanelAnchor.Half
        // Runs on every change of panelTop, including each animation frame and each drag step.
        LaunchedEffect(panelTop.floatValue) {
            onHeightChange(with(density) { panelTop.floatValue.toDp() })
        }
        // When the screen height, the collapsed height or the point changes while resting at Half,
        // this jumps to the recomputed expanded height without animating.
        LaunchedEffect(maxHPx, collapsedPx, point.id) {
            if (!dragging.value && anchor == RoutePanelAnchor.Half) {
                panelTop.floatValue = topAnchorFor(RoutePanelAnchor.Half)
                settleAnim.snapTo(panelTop.floatValue)
            }
        }
        // Animates from the current height to the new anchor's height and writes each frame back
        // into panelTop. A drag owns panelTop, so nothing happens mid-drag; a restart cancels the
        // running animation.
        LaunchedEffect(anchor, point.id) {
            if (!dragging.value) {
                val target = topAnchorFor(anchor)
                settleAnim.snapTo(panelTop.floatValue)
                settleAnim.animateTo(
                    targetValue = target,
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioNoBouncy,
                        stiffness = Spring.StiffnessMedium,
                    ),
                ) {
                    panelTop.floatValue = value
                }
            }
        }
        // Keeps the Animatable at the measured expanded height, capped at maxPx, so the next
        // anchor animation starts from the real size. panelTop itself is updated in onSizeChanged.
        LaunchedEffect(measuredPx.floatValue, expanded) {
            if (!expanded) return@LaunchedEffect
            val measured = measuredPx.floatValue
            if (measured <= 0f) return@LaunchedEffect
            settleAnim.snapTo(measured.coerceAtMost(maxPx))
        }
        // Example at density 2 with a 296px collapsed height: the panel counts as compact up to
        // 376px, which hides the description.
        val compact = panelTop.floatValue <= collapsedPx + with(density) { 40.dp.toPx() }
        // Once a dismissal animation has brought the height to 1px or less, nothing is drawn
        // unless the panel is resting expanded.
        if (panelTop.floatValue <= 1f && !expanded) return@BoxWithConstraints
        // Expanded panels wrap their content up to maxPx and feed the measured height back into
        // measuredPx and panelTop. Otherwise the height tracks panelTop exactly, as drags and
        // animations set it.
        val heightModifier = if (expanded) {
            Modifier
                .wrapContentHeight()
                .heightIn(max = with(density) { maxPx.toDp() })
                .onSizeChanged { size ->
                    val h = size.height.toFloat()
                    if (h > 0f) {
                        measuredPx.floatValue = h
                        panelTop.floatValue = h.coerceAtMost(maxPx)
                    }
                }
        } else {
            Modifier.height(with(density) { panelTop.floatValue.toDp() })
        }
        val sheetModifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .then(heightModifier)
            .shadow(16.dp, panelShape)
            .background(MaterialTheme.colorScheme.surface, panelShape)
            // Поглощает касания по панели.
            .pointerInput(Unit) {
                // Each event is consumed entirely for as long as any pointer is down; the loop
                // ends when every pointer has lifted.
                awaitEachGesture {
                    var event = awaitPointerEvent()
                    while (true) {
                        if (event.changes.any { it.pressed }) {
                            event.changes.forEach { it.consume() }
                        } else {
                            break
                        }
                        event = awaitPointerEvent()
                    }
                }
            }
        Column(
            modifier = sheetModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .pointerInput(collapsedPx, expandedTargetPx, dismissThresholdPx, touchSlop, anchor, maxPx) {
                        awaitEachGesture {
                            // Listening in the Initial pass lets the header see moves before its
                            // children. requireUnconsumed = false lets a gesture start even if
                            // something already consumed the down.
                            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            var totalDy = 0f
                            var verticalDrag = false
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                // Follows the finger that started the gesture, falling back to any
                                // change if that id is gone.
                                val ch = event.changes.firstOrNull { it.id == down.id }
                                    ?: event.changes.firstOrNull()
                                if (ch == null || !ch.pressed) break
                                // The panel height is a distance from the bottom, so a downward
                                // move (positive dy) shrinks it. The result is clamped to
                                // 0..maxPx.
                                val dy = ch.position.y - ch.previousPosition.y
                                totalDy += dy
                                // Movement is summed with its sign, so a drag down and back up
                                // within the slop still counts as a tap.
                                if (!verticalDrag && abs(totalDy) > touchSlop) {
                                    verticalDrag = true
                                    dragging.value = true
                                }
                                if (verticalDrag) {
                                    ch.consume()
                                    panelTop.floatValue =
                                        (panelTop.floatValue - dy).coerceIn(0f, maxPx)
                                }
                            }
                            // A gesture that never passed the slop is a tap and flips the anchor.
                            if (!verticalDrag) {
                                dragging.value = false
                                toggleAnchor(onAnchorChange, anchor)
                            } else {
                                // The flag stays true when the release is heading for dismissal,
                                // keeping the panel out of wrap-content mode during the exit
                                // animation. The onDismiss wrapper clears it afterward.
                                dragging.value = panelTop.floatValue < dismissThresholdPx
                                settleToNearest(
                                    threshold = dismissThresholdPx,
                                    scope = scope,
                                    collapsedPx = collapsedPx,
                                    maxPx = maxPx,
                                    expandedTargetPx = expandedTargetPx,
                                    onAnchorChange = onAnchorChange,
                                    panelTop = panelTop,
                                    settleAnim = settleAnim,
                                    onDismiss = {
                                        onDismiss()
                                        dragging.value = false
                                    },
                                    measuredPx = measuredPx,
                                )
                            }
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Drag handle bar.
                Box(
                    modifier = Modifier
                        .width(48.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(2.5.dp))
                        .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)),
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = point.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Collected points wrap the kind label in the collected-suffix string.
                Text(
                    text = if (collected) {
                        stringResource(R.string.point_collected_suffix, kindLabel(point.kind, point.type))
                    } else {
                        kindLabel(point.kind, point.type)
                    },
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            when {
                // An active approach shows only a close button that stops navigation. Otherwise,
                // when the player is not near enough, a navigate button appears; it is disabled
                // and shows a spinner while loading. Near the point with no approach, no
                // navigation row is shown.
                approachActive -> {
                    Spacer(Modifier.height(4.dp))
                    OutlinedButton(
                        onClick = onStopNavigation,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                    ) {
                        Text(stringResource(R.string.common_close))
                    }
                }
                !nearEnough -> {
                    Spacer(Modifier.height(4.dp))
                    Button(
                        onClick = onLeadToPoint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        enabled = !approachLoading,
                    ) {
                        if (approachLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text(stringResource(R.string.route_navigate))
                        }
                    }
                }
            }
            // The collect row appears only for uncollected collectibles. Branches are checked in
            // order: busy, AR near, AR far, puzzle near, collect near, hint. Example: with arFind
            // true and nearEnough false, the AR hint shows even when a puzzle is required.
            if (point.kind == "collectible" && !collected) {
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    when {
                        collectBusy -> {
                            // A disabled button with a spinner keeps the row's height while a
                            // collect request runs.
                            Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            }
                        }
                        arFind && nearEnough -> {
                            Button(onClick = onOpenAr, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.point_open_ar))
                            }
                        }
                        arFind -> {
                            Text(
                                text = stringResource(R.string.point_ar_hint),
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                        nearEnough && unlock.requiresPuzzle -> {
                            // Only opens the dialog; collection goes through onCollectWithPuzzle
                            // when the answer is confirmed.
                            Button(onClick = { showPuzzle = true }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.point_solve_puzzle_and_collect))
                            }
                        }
                        nearEnough -> {
                            Button(onClick = onCollect, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.point_collect))
                            }
                        }
                        else -> {
                            // Away from the point, the hint depends on whether a puzzle will be
                            // needed.
                            Text(
                                text = if (unlock.requiresPuzzle) {
                                    stringResource(R.string.point_puzzle_hint)
                                } else {
                                    stringResource(R.string.point_collect_hint)
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            } else if (point.kind == "collectible" && collected && arFind) {
                Spacer(Modifier.height(8.dp))
                // A collected AR collectible still offers the AR button, but only near the point;
                // otherwise this column stays empty.
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    if (nearEnough) {
                        Button(onClick = onOpenAr, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.point_open_ar))
                        }
                    }
                }
            }
            // The description shows when the panel is dragged well past the collapsed height or is
            // resting expanded. It is capped at 220dp and scrolls inside that height.
            val showDescription = !compact || expanded
            if (showDescription && !point.description.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = point.description ?: "",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                )
                Spacer(Modifier.height(16.dp))
            } else if (!compact || expanded) {
                // Expanded without a description, only bottom spacing is added.
                Spacer(Modifier.height(12.dp))
            } else {
                /* свёрнуто: только шапка + плашка */
            }
        }
    }
}

/**
 * The typed text is never cleared here, and the confirm button only passes it to onSubmit. The
 * dialog stays on screen until the caller stops showing it. A null prompt falls back to the stop
 * prompt resource.
 */
@Composable
fun PuzzleAnswerDialog(
    prompt: String?,
    onDismiss: () -> Unit,
    onSubmit: (String?) -> Unit,
) {
    var answer by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.puzzle_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(prompt ?: stringResource(R.string.puzzle_prompt_stop_fallback))
                TextField(
                    value = answer,
                    onValueChange = { answer = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(answer) }) {
                Text(stringResource(R.string.common_check))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * The when has no else branch, so each CharacterGender value needs its own string resource here.
 */
@Composable
private fun genderLabel(gender: CharacterGender): String = stringResource(
    when (gender) {
        CharacterGender.Female -> R.string.character_gender_female_lc
        CharacterGender.Male -> R.string.character_gender_male_lc
        CharacterGender.Other -> R.string.character_gender_other_lc
    },
)

/**
 * An "ar" value in either type or kind wins over the kind checks. Unknown kinds are shown as the
 * raw string. The result is then formatted together with the type. Example: kind "stop" with type
 * "ar" gets the AR label.
 */
@Composable
private fun kindLabel(kind: String, type: String): String {
    val kindLabel = when {
        type == "ar" || kind == "ar" -> stringResource(R.string.point_kind_ar)
        kind == "stop" -> stringResource(R.string.point_kind_stop)
        kind == "collectible" -> stringResource(R.string.point_kind_collectible)
        else -> kind
    }
    return stringResource(R.string.point_kind_with_type, kindLabel, type)
}

/**
 * Peek becomes Half and Half becomes Peek. This only reports the new anchor; the animation runs
 * when the caller passes it back and the anchor effect fires.
 */
private fun toggleAnchor(onAnchorChange: (RoutePanelAnchor) -> Unit, anchor: RoutePanelAnchor) {
    val next = if (anchor == RoutePanelAnchor.Peek) RoutePanelAnchor.Half else RoutePanelAnchor.Peek
    onAnchorChange(next)
}

/**
 * Decides the outcome of a released drag. Below the threshold, it animates to zero and then
 * dismisses. Otherwise it picks the nearer anchor, reports it, and animates there.
 */
private fun settleToNearest(
    threshold: Float,
    scope: CoroutineScope,
    collapsedPx: Float,
    maxPx: Float,
    expandedTargetPx: Float,
    onAnchorChange: (RoutePanelAnchor) -> Unit,
    panelTop: MutableFloatState,
    settleAnim: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    measuredPx: MutableFloatState,
) {
    if (panelTop.floatValue < threshold) {
        scope.launch {
            settleAnim.snapTo(panelTop.floatValue)
            settleAnim.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium,
                ),
            ) { panelTop.floatValue = value }
            // Runs only after the animation completes; if the scope cancels the animation first,
            // dismissal is not reported.
            onDismiss()
        }
        return
    }
    // A measured height counts here once it exceeds the collapsed height, capped at maxPx.
    // Otherwise the precomputed expanded target is used.
    val effectiveExpanded = if (measuredPx.floatValue > collapsedPx) {
        min(measuredPx.floatValue, maxPx)
    } else {
        expandedTargetPx
    }
    // Ties go to Peek. Example with collapsed 296px and expanded 616px: a release at 450px is 154
    // from Peek and 166 from Half, so it collapses; at 460px it is 164 versus 156, so it expands.
    val target = if (abs(panelTop.floatValue - collapsedPx) <= abs(panelTop.floatValue - effectiveExpanded)) {
        RoutePanelAnchor.Peek
    } else {
        RoutePanelAnchor.Half
    }
    // The anchor is reported before the animation starts, and the animation begins from the height
    // where the finger was released.
    onAnchorChange(target)
    scope.launch {
        settleAnim.snapTo(panelTop.floatValue)
        settleAnim.animateTo(
            targetValue = if (target == RoutePanelAnchor.Peek) collapsedPx else effectiveExpanded,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMedium,
            ),
        ) { panelTop.floatValue = value }
    }
}
