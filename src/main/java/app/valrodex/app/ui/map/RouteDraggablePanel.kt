/*
 * Draws a bottom sheet over the map for one route: a draggable header, a navigate button, tour
 * progress and controls, and a detail body. The sheet settles at two heights, Peek and Half, and
 * the caller owns the chosen anchor through anchor and onAnchorChange. The drawn height lives in
 * visibleHeightPx, which sizes the layout and is reported through onHeightChange; an Animatable
 * animates it, and several LaunchedEffects keep the two in step on resize, anchor change and
 * content measurement. A drag on the header moves the height directly; on release settleToNearest
 * either animates to zero and calls onDismiss, or picks the nearer anchor, while a tap toggles it.
 */
package app.valrodex.app.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.RouteRunDto
import app.valrodex.core.settings.TravelMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Bottom sheet z dwoma snapami (peek/half) + tap na uchwycie = toggle. */
@Composable
fun RouteDraggablePanel(
    route: RouteDto,
    focusedStopIndex: Int?,
    travelMode: TravelMode,
    approachActive: Boolean,
    approachLoading: Boolean,
    approachSubtitle: String?,
    anchor: RoutePanelAnchor,
    onAnchorChange: (RoutePanelAnchor) -> Unit,
    onDismiss: () -> Unit = {},
    onLeadToRoute: () -> Unit,
    onStopNavigation: () -> Unit = {},
    activeRun: RouteRunDto? = null,
    nearNextStop: Boolean = false,
    tourBusy: Boolean = false,
    onStartTour: () -> Unit = {},
    onCompleteStop: () -> Unit = {},
    onSolvePuzzle: () -> Unit = {},
    onAbandonTour: () -> Unit = {},
    onFocusedStopChange: (Int?) -> Unit,
    onHeightChange: (Dp) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Gesture handlers cannot launch coroutines themselves, so settleToNearest runs its animations
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Clamped to at least 1px so the fractions below stay positive even under zero-height
        // constraints.
        val maxPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        // mapMaxPx — sufit wysokości panelu.
        val mapMaxPx = maxPx * 0.72f
        // approachActive is checked first, so during an approach the short 96dp peek wins even if
        // a run on this route is active; a run on this route raises peek to 168dp, otherwise
        // 158dp.
        val peekPx =
            when {
                approachActive ->
                    with(density) { 96.dp.toPx() }
                activeRun?.routeId == route.id ->
                    with(density) { 168.dp.toPx() }
                else ->
                    with(density) { 158.dp.toPx() }
            }
        // Dismiss threshold for drags, 55% of peek: with a 158dp peek, releasing below about
        // 86.9dp dismisses the panel.
        val midPx = peekPx * 0.55f
        // Last content height reported by onSizeChanged in wrap mode; 0 means nothing has been
        // measured yet.
        val measuredHeight = remember { mutableFloatStateOf(0f) }
        // Half height: a real measurement (more than 1px above peek) wins, capped at mapMaxPx;
        // otherwise an estimate. With dp equal to px, maxPx 1000 and peek 158: a focused stop
        // gives max(420, 278) = 420, no focus gives min(358, 720) = 358.
        val estimatedHalfPx =
            when {
                measuredHeight.floatValue > peekPx + 1f ->
                    measuredHeight.floatValue.coerceAtMost(mapMaxPx)
                focusedStopIndex != null ->
                    (maxPx * 0.42f).coerceAtLeast(with(density) { 120.dp.toPx() } + peekPx)
                else ->
                    (with(density) { 200.dp.toPx() } + peekPx).coerceAtMost(mapMaxPx)
            }
        val halfPx = estimatedHalfPx

        // Recomputed on every recomposition, so it always uses the current peek and half values
        // rather than those at first composition.
        fun heightFor(anchor: RoutePanelAnchor) =
            when (anchor) {
                RoutePanelAnchor.Peek -> peekPx
                RoutePanelAnchor.Half -> halfPx
            }

        // Single source of the drawn height; remember only uses the initial value once, and later
        // changes come from drags, effects and onSizeChanged.
        val visibleHeightPx = remember { mutableFloatStateOf(heightFor(anchor)) }
        val isDragging = remember { mutableStateOf(false) }
        // Drags write visibleHeightPx without touching this Animatable, so every animation below
        // first snaps it to the current visible height.
        val animatableHeight = remember { Animatable(heightFor(anchor)) }
        // Distance a press must travel before it counts as a drag instead of a tap.
        val touchSlop = LocalViewConfiguration.current.touchSlop

        // Half: wysokość z treści + sufit mapy.
        val useWrapHalf = !isDragging.value && anchor == RoutePanelAnchor.Half

        // Runs on every change of visibleHeightPx, so the caller receives each intermediate height
        // during drags and animations, converted to dp.
        LaunchedEffect(visibleHeightPx.floatValue) {
            onHeightChange(with(density) { visibleHeightPx.floatValue.toDp() })
        }

        // Dopasuj do immersive / resize — nie przeskakuj podczas drag Animatable.
        LaunchedEffect(maxPx, peekPx) {
            // A live drag owns the height; re-fitting here would yank the panel away from the
            // finger.
            if (isDragging.value) return@LaunchedEffect
            // In wrap Half the current height is kept and only re-capped against the new mapMaxPx;
            // in every other case the panel jumps to the anchor height.
            val h =
                if (useWrapHalf) {
                    visibleHeightPx.floatValue.coerceAtMost(mapMaxPx)
                } else {
                    heightFor(anchor)
                }
            // The 1px tolerance skips snaps caused by rounding; both states are set so the next
            // animation starts from the new height.
            if (kotlin.math.abs(visibleHeightPx.floatValue - h) > 1f) {
                visibleHeightPx.floatValue = h
                animatableHeight.snapTo(h)
            }
        }

        // Programmatic anchor changes (toggle tapem).
        LaunchedEffect(anchor) {
            // While dragging, the release path in settleToNearest decides the height instead.
            if (isDragging.value) return@LaunchedEffect
            val target = heightFor(anchor)
            // Starts the spring from where the panel actually is, which may be a leftover drag
            // position or a frame of an earlier animation.
            animatableHeight.snapTo(visibleHeightPx.floatValue)
            // A damping ratio of 1 means the spring settles without overshoot; each frame is
            // copied into visibleHeightPx, which is what resizes the panel. A new anchor cancels
            // this coroutine and restarts the effect.
            animatableHeight.animateTo(target, spring(dampingRatio = 1f, stiffness = 1500f)) {
                visibleHeightPx.floatValue = value
            }
        }

        // Half z pomiaru treści: trzymaj Animatable w zgodzie z wysokością.
        LaunchedEffect(measuredHeight.floatValue, useWrapHalf) {
            // Only wrap Half follows content size; in fixed mode the Animatable alone drives the
            // height.
            if (!useWrapHalf) return@LaunchedEffect
            val measured = measuredHeight.floatValue
            // Measurements of 1dp or less, such as a size seen before layout, are ignored.
            if (measured <= with(density) { 1.dp.toPx() }) return@LaunchedEffect
            // Capped and written to both states so a later drag or animation begins from the
            // wrapped height instead of a stale value.
            val h = measured.coerceAtMost(mapMaxPx)
            visibleHeightPx.floatValue = h
            animatableHeight.snapTo(h)
        }

        // Anything within 40dp above peek counts as peek: with a 158dp peek, 190dp is peek and
        // 210dp is not. This picks the subtitle hint and hides the body.
        val isPeek = visibleHeightPx.floatValue <= with(density) { 40.dp.toPx() } + peekPx
        // After the dismiss animation reaches zero, nothing is drawn until the caller reacts to
        // onDismiss; wrap Half is excluded because its height comes from content.
        if (visibleHeightPx.floatValue <= 1f && !useWrapHalf) {
            return@BoxWithConstraints
        }

        val shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)

        // Pinned to the bottom; its height comes either from its content (wrap Half when not
        // dragging) or from visibleHeightPx.
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .then(
                        if (useWrapHalf) {
                            // Wrap mode: the content decides the height, capped at mapMaxPx, and
                            // each positive size is fed back into measuredHeight and
                            // visibleHeightPx so the reported height follows the content.
                            Modifier
                                .wrapContentHeight()
                                .heightIn(max = with(density) { mapMaxPx.toDp() })
                                .onSizeChanged { size ->
                                    val h = size.height.toFloat()
                                    if (h > 0f) {
                                        measuredHeight.floatValue = h
                                        visibleHeightPx.floatValue = h.coerceAtMost(mapMaxPx)
                                    }
                                }
                        } else {
                            // Fixed mode: the height follows visibleHeightPx exactly, so each drag
                            // step or animation frame resizes the panel.
                            Modifier.height(with(density) { visibleHeightPx.floatValue.toDp() })
                        },
                    )
                    .shadow(16.dp, shape)
                    .background(MaterialTheme.colorScheme.surface, shape)
                    // Pochłania tapy, żeby nie trafiały do mapy pod panelem.
                    .pointerInput(Unit) {
                        // An empty handler still consumes taps on the panel.
                        detectTapGestures { }
                    },
        ) {
            // ── Sekcja 1: uchwyt + tytuł + podtytuł ──
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72.dp)
                        .pointerInput(peekPx, halfPx, midPx, touchSlop, anchor, mapMaxPx) {
                            // The keys restart this detector whenever geometry, slop or anchor
                            // change, so the loop never reads stale values; each pass of
                            // awaitEachGesture handles one press from down to release.
                            awaitEachGesture {
                                // requireUnconsumed = false lets the header see the press even if
                                // a child already consumed it.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                var totalDrag = 0f
                                var dragging = false
                                // Only the first pointer is tracked; the loop ends when it lifts
                                // or disappears from the event.
                                while (true) {
                                    val change =
                                        awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    // Per-event vertical delta, summed in totalDrag to decide when
                                    // the slop is crossed.
                                    val dragAmount = change.positionChange().y
                                    totalDrag += dragAmount
                                    // With a slop of 8px, three moves of 3px start the drag on the
                                    // third (9 > 8). Setting isDragging pauses the effects above
                                    // and leaves wrap mode so the height follows visibleHeightPx.
                                    if (!dragging && abs(totalDrag) > touchSlop) {
                                        dragging = true
                                        isDragging.value = true
                                    }
                                    // Movement before the slop was crossed is never applied to the
                                    // height; only the crossing event and later ones move the
                                    // panel.
                                    if (dragging) {
                                        // Consumed so the drag does not also reach the map
                                        // beneath.
                                        change.consume()
                                        // Drag w dół (dodatnie dy) zmniejsza wysokość panelu.
                                        val newH = (visibleHeightPx.floatValue - dragAmount).coerceIn(0f, mapMaxPx)
                                        // Clamped to [0, mapMaxPx]: a height of 300 with dy = +50
                                        // becomes 250, and an upward drag past the cap stops at
                                        // mapMaxPx.
                                        visibleHeightPx.floatValue = newH
                                    }
                                }
                                // A press that never crossed the slop, however long it was held,
                                // counts as a tap and toggles the anchor.
                                if (dragging) {
                                    // This is cleared before settleToNearest calls onAnchorChange.
                                    // That way LaunchedEffect(anchor) is not skipped by its
                                    // isDragging check when it relaunches. A dismiss keeps it set
                                    // until onDismiss, so wrap Half cannot restore the height.
                                    isDragging.value = visibleHeightPx.floatValue < midPx
                                    // Threshold + nearest position.
                                    settleToNearest(
                                        dismissThreshold = midPx,
                                        scope = scope,
                                        peekPx = peekPx,
                                        mapMaxPx = mapMaxPx,
                                        halfPx = halfPx,
                                        onAnchorChange = onAnchorChange,
                                        visibleHeightPx = visibleHeightPx,
                                        animatableHeight = animatableHeight,
                                        onDismiss = {
                                            onDismiss()
                                            isDragging.value = false
                                        },
                                        measuredHeight = measuredHeight,
                                    )
                                } else {
                                    // Tap only if drag didn't move past touchSlop.
                                    toggleAnchor(anchor, onAnchorChange)
                                }
                            }
                        }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // grip
                Box(
                    modifier =
                        Modifier
                            .width(48.dp)
                            .height(5.dp)
                            .clip(RoundedCornerShape(2.5.dp))
                            .background(
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            ),
                )

                Spacer(Modifier.height(10.dp))

                // Title
                Text(
                    text = route.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                )

                // Subtitle (approach status / meta).
                val metaText = routeMetaChips(route, travelMode).joinToString(" · ")
                // Precedence: approach subtitle, then the route meta chips joined with " · ", then
                // a drag hint at peek, then a fallback using the route city or "warsaw".
                val subtitleText = when {
                    !approachSubtitle.isNullOrBlank() -> approachSubtitle
                    metaText.isNotBlank() -> metaText
                    isPeek -> stringResource(R.string.route_drag_or_tap_hint)
                    else -> stringResource(
                        R.string.route_fallback_subtitle,
                        route.city ?: "warsaw",
                    )
                }
                Text(
                    text = subtitleText,
                    color =
                        if (!approachSubtitle.isNullOrBlank() || metaText.isNotBlank()) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // ── Primary CTA — tylko gdy brak focusedStopIndex i approach nieaktywny.
            if (focusedStopIndex == null && !approachActive) {
                Spacer(Modifier.height(4.dp))
                // Disabled while the approach loads, with a spinner instead of the label so
                // repeated taps cannot start it again.
                Button(
                    onClick = onLeadToRoute,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    enabled = !approachLoading,
                ) {
                    if (approachLoading) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.route_navigate))
                    }
                }

                // ── Tour controls ──
                val activeForThis = activeRun?.takeIf { run ->
                    run.routeId == route.id && run.status == "active"
                }
                // Total from the route's own stop list; it can be 0, in which case the run's
                // stopCount is used below.
                val totalStops = route.stops.size
                // 0 when no active run on this route exists or it has no completedStops.
                val completedCount = activeForThis?.completedStops?.size ?: 0
                Spacer(Modifier.height(6.dp))
                Column(Modifier.padding(horizontal = 20.dp)) {
                    // Progress strip nad CTA gdy tour aktywny.
                    if (activeForThis != null) {
                        // Completed count is capped at the total: 5 stops with 6 completed entries
                        // shows 5 of 5.
                        val safeCompleted = completedCount.coerceAtMost(totalStops.takeIf { it > 0 } ?: activeForThis.stopCount ?: 0)
                        val safeTotal = totalStops.takeIf { it > 0 } ?: activeForThis.stopCount ?: 0
                        // With no known total the bar is skipped, which also avoids dividing by
                        // zero.
                        if (safeTotal > 0) {
                            LinearProgressIndicator(
                                progress = { safeCompleted.toFloat() / safeTotal },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(6.dp)
                                        .clip(RoundedCornerShape(3.dp)),
                            )
                            Spacer(Modifier.height(4.dp))
                        }
                        // Shows "completed of total ·" only when a total is known, then the
                        // current stop position, with "of n" when the run reports stopCount.
                        Text(
                            text =
                                buildString {
                                    if (safeTotal > 0) {
                                        append(
                                            stringResource(
                                                R.string.tour_progress_stops,
                                                safeCompleted,
                                                safeTotal,
                                            ),
                                        )
                                        append(" · ")
                                    }
                                    append(
                                        activeForThis.stopCount?.let { n ->
                                            stringResource(
                                                R.string.route_current_stop_of,
                                                activeForThis.currentStopPosition,
                                                n,
                                            )
                                        } ?: stringResource(
                                            R.string.route_current_stop,
                                            activeForThis.currentStopPosition,
                                        ),
                                    )
                                },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    // Primary tour CTA — mutually-exclusive three states.
                    when {
                        // Busy wins over the other states: a disabled button with a spinner whose
                        // label names the pending action, start or complete stop.
                        tourBusy -> {
                            Button(
                                onClick = { },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = false,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    if (activeForThis == null) {
                                        stringResource(R.string.route_start)
                                    } else {
                                        stringResource(R.string.route_complete_stop)
                                    },
                                )
                            }
                        }
                        // Near the next stop with no active run on this route, the button starts
                        // the tour.
                        nearNextStop && activeForThis == null -> {
                            Button(
                                onClick = onStartTour,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    stringResource(R.string.route_start),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // Near the next stop during an active run, the button completes the stop.
                        nearNextStop && activeForThis != null -> {
                            Button(
                                onClick = onCompleteStop,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    stringResource(R.string.route_complete_stop),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        else -> {
                            // Idle: brak button, tylko hint.
                            Text(
                                text =
                                    if (activeForThis == null) {
                                        // When not near the next stop, only a hint is shown,
                                        // matching whether a run is active.
                                        stringResource(R.string.route_start_hint)
                                    } else {
                                        stringResource(R.string.route_complete_hint)
                                    },
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }

            // ── Body — warunkowy (peek widzi tylko chrome). ──
            // focusedStop nie ukrywa listy.
            if (!isPeek || useWrapHalf) {
                // In wrap Half the body is always composed, since the panel's height there is
                // measured from its content.
                RouteDetailBody(
                    route = route,
                    focusedStop = focusedStopIndex,
                    travelMode = travelMode,
                    isNavigating = approachActive,
                    approachLoading = approachLoading,
                    // The panel draws its own header, navigate button and tour controls above.
                    showHeader = false,
                    showNavigation = approachActive,
                    showTourActions = false,
                    run = activeRun,
                    canStart = nearNextStop,
                    onNavigate = onLeadToRoute,
                    onCancelNavigate = onStopNavigation,
                    onStartTour = onStartTour,
                    onCompleteStop = onCompleteStop,
                    onSolvePuzzle = onSolvePuzzle,
                    onAbandonTour = onAbandonTour,
                    onFocusedStopChange = onFocusedStopChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                )
                // Unlike activeForThis, this only checks the route id, not the run status; the
                // button is disabled while a tour action is busy.
                if (activeRun != null && activeRun.routeId == route.id) {
                    Spacer(Modifier.height(4.dp))
                    OutlinedButton(
                        onClick = onAbandonTour,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        enabled = !tourBusy,
                    ) {
                        Text(stringResource(R.string.route_abandon))
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Decides where a released drag ends. Below dismissThreshold it animates to zero and then calls
 * onDismiss; otherwise it picks the anchor whose height is nearer, reports it, and animates there.
 * Example: peek 158, halfSnap 500, height 320 gives distances 162 and 180, so Peek.
 */
private fun settleToNearest(
    dismissThreshold: Float,
    scope: CoroutineScope,
    peekPx: Float,
    mapMaxPx: Float,
    halfPx: Float,
    onAnchorChange: (RoutePanelAnchor) -> Unit,
    visibleHeightPx: MutableFloatState,
    animatableHeight: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    measuredHeight: MutableFloatState,
) {
    // Dismiss path; onDismiss runs only after the animation has finished at zero.
    if (visibleHeightPx.floatValue < dismissThreshold) {
        scope.launch {
            animatableHeight.snapTo(visibleHeightPx.floatValue)
            animatableHeight.animateTo(0f, spring(dampingRatio = 1f, stiffness = 1500f)) {
                visibleHeightPx.floatValue = value
            }
            onDismiss()
        }
        return
    }
    // Uses the measured content height whenever it exceeds peek, so the Half target matches what
    // wrap mode will draw, capped at mapMaxPx.
    val halfSnap = if (measuredHeight.floatValue > peekPx) {
        measuredHeight.floatValue.coerceAtMost(mapMaxPx)
    } else {
        halfPx
    }
    val distPeek = kotlin.math.abs(visibleHeightPx.floatValue - peekPx)
    val distHalf = kotlin.math.abs(visibleHeightPx.floatValue - halfSnap)
    // Ties go to Peek.
    val newAnchor = if (distPeek <= distHalf) RoutePanelAnchor.Peek else RoutePanelAnchor.Half
    // Reported before the animation starts; isDragging is already false here, so
    // LaunchedEffect(anchor) also relaunches if the anchor changed.
    onAnchorChange(newAnchor)
    scope.launch {
        // Snapping first makes the spring start from the released drag height rather than the
        // Animatable's stale value.
        animatableHeight.snapTo(visibleHeightPx.floatValue)
        val target = if (newAnchor == RoutePanelAnchor.Peek) peekPx else halfSnap
        animatableHeight.animateTo(target, spring(dampingRatio = 1f, stiffness = 1500f)) {
            visibleHeightPx.floatValue = value
        }
    }
}

/**
 * Flips the anchor last passed in, not the one implied by the current height, so a tap during an
 * animation toggles from the last requested anchor.
 */
private fun toggleAnchor(anchor: RoutePanelAnchor, onAnchorChange: (RoutePanelAnchor) -> Unit) {
    val nextAnchor = if (anchor == RoutePanelAnchor.Peek) RoutePanelAnchor.Half else RoutePanelAnchor.Peek
    onAnchorChange(nextAnchor)
}
