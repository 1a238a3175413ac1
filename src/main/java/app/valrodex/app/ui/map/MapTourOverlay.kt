/*
 * Shows a dimmed, tap-blocking layer over the map with one card that describes the current entry
 * of a fixed list of tour steps. A remembered index picks the step, and that step supplies the
 * card's placement, emoji, title and body. Next advances the index until the final step, where the
 * same button reads Done and, like Skip, calls onFinished. The overlay holds no visibility state
 * of its own, so the caller must stop showing it when onFinished fires.
 */
package app.valrodex.app.ui.map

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.valrodex.app.R

/**
 * The list order is the tour order. The dot row and the last-step check both take their size from
 * this list, so adding or removing an entry needs no other change. Each alignment sets where the
 * card sits, either Center or BottomCenter.
 */
private val TOUR_STEPS = listOf(
    TourStep("🗺️", R.string.map_tour_you_title,      R.string.map_tour_you_body,      Alignment.Center),
    TourStep("🚩", R.string.map_tour_routes_title,    R.string.map_tour_routes_body,   Alignment.BottomCenter),
    TourStep("💎", R.string.map_tour_finds_title,     R.string.map_tour_finds_body,    Alignment.Center),
    TourStep("🧭", R.string.map_tour_nav_title,       R.string.map_tour_nav_body,      Alignment.BottomCenter),
    TourStep("🧍", R.string.map_tour_profile_title,   R.string.map_tour_profile_body,  Alignment.BottomCenter),
)

/**
 * Onboarding tour overlay for the map. A dimmed full-screen layer swallows taps
 * and walks the user through one step at a time, with a Skip/Done affordance on
 * every card.
 */
@Composable
fun MapTourOverlay(onFinished: () -> Unit) {
    // The list must be non-empty, since entry 0 is read on first composition. The index only
    // grows, and it stays within 0..lastIndex because the button calls onFinished instead of
    // incrementing once the last step is reached.
    var index by remember { mutableIntStateOf(0) }
    val step = TOUR_STEPS[index]
    // With five steps, last is true only when index is 4. That one flag switches both the primary
    // button's label and its action.
    val last = index == TOUR_STEPS.lastIndex

    // Swallow taps so they don't reach the content beneath.
    val noInteraction = remember { MutableInteractionSource() }

    // zIndex 30 lifts this layer above siblings in the same parent, and the 55% black fill dims
    // them. The indication-free clickable consumes taps without a ripple. TopStart is only a
    // default, because the card applies its own align.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(30f)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(indication = null, interactionSource = noInteraction) { /* swallow */ },
        contentAlignment = Alignment.TopStart,
    ) {
        // The card takes 92% of the width left after the 24dp side padding. The 96dp vertical
        // padding keeps a BottomCenter card clear of the screen edge.
        Surface(
            modifier = Modifier
                .align(step.alignment)
                .padding(horizontal = 24.dp, vertical = 96.dp)
                .fillMaxWidth(fraction = 0.92f),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 4.dp,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(step.emoji, style = MaterialTheme.typography.headlineLarge)
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(step.titleRes),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(step.bodyRes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(14.dp))

                // Step indicator dots
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The dot for the current step is 9dp and primary-coloured; all others are 7dp
                    // and outlineVariant. For example, at index 2 the third dot is the large one.
                    TOUR_STEPS.indices.forEach { i ->
                        Box(
                            modifier = Modifier
                                .size(if (i == index) 9.dp else 7.dp)
                                .background(
                                    if (i == index) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant,
                                    CircleShape,
                                ),
                        )
                    }
                    // The weighted spacer takes all spare width, which pushes the buttons to the
                    // end of the row after the dots.
                    Spacer(Modifier.weight(1f))
                    // Skip ends the tour from any step through the same callback as Done.
                    TextButton(onClick = onFinished) {
                        Text(stringResource(R.string.map_tour_skip))
                    }
                    Spacer(Modifier.width(4.dp))
                    // On a non-last step, incrementing the index recomposes the card with the next
                    // step. On the last step, the button calls onFinished instead.
                    Button(onClick = { if (last) onFinished() else index++ }) {
                        Text(
                            stringResource(
                                if (last) R.string.map_tour_done else R.string.map_tour_next,
                            ),
                        )
                    }
                }
            }
        }
    }
}
