/*
 * Renders a compact map card for an NPC bot and builds the route summary that the card shows. The
 * caller first turns the bot's data, the number of drawn route points and an optional geometry
 * length into an NpcRouteSummary with npcRouteSummary. NpcBotCard then shows the bot's name and
 * distance, its kind, a gift message, the route section and an optional gift label, followed by
 * buttons wired to onGift and onClose. The card keeps no state of its own: distance, gift
 * eligibility and label all come from the caller.
 */
package app.valrodex.app.ui.map.npc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.valrodex.app.R
import app.valrodex.core.model.NpcBotDto

/** Minimum speed (m/s) above which a bot counts as walking. */
const val NPC_WALK_MIN_MPS = 0.05

/** Compact card describing an NPC bot. */
@Composable
fun NpcBotCard(
    bot: NpcBotDto,
    distanceMeters: Int?,
    canGift: Boolean,
    route: NpcRouteSummary,
    giftLabel: String?,
    onClose: () -> Unit,
    onGift: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // A null distance adds nothing to the title, while 120 adds " · 120 m".
        val distLine = distanceMeters?.let { " · ${it} m" }.orEmpty()
        BasicText(
            text = "${bot.icon} ${bot.name}$distLine",
            style = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // The kind text comes from npcKindLabel, so any kind outside the three known keys shows
        // the generic label.
        BasicText(
            text = "${stringResource(R.string.bot_route_kind_label)}: ${npcKindLabel(bot.kind)}",
            style = TextStyle(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            ),
        )
        BasicText(
            text = npcGiftBlurb(bot, canGift),
            style = TextStyle(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            ),
        )
        NpcRouteSection(route = route)
        // When giftLabel is null, this line is left out entirely.
        giftLabel?.let {
            BasicText(
                text = it,
                style = TextStyle(
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                ),
            )
        }
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The gift button appears only when canGift is true, but the close button is always
            // shown.
            if (canGift) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(onClick = onGift)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    BasicText(
                        text = "Poproś o dar",
                        style = TextStyle(
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontSize = 13.sp,
                        ),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClose)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                BasicText(
                    text = "Zamknij",
                    style = TextStyle(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    ),
                )
            }
        }
    }
}

/**
 * Always shows the section heading. Below it, the section shows only a "missing" line when there
 * is no length. Otherwise it shows the length, the walking or paused state, and a line for the
 * route being on the map when route.drawn is true.
 */
@Composable
private fun NpcRouteSection(route: NpcRouteSummary) {
    val style = TextStyle(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    BasicText(
        text = stringResource(R.string.bot_route_section),
        style = TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        ),
    )
    val meters = route.lengthMeters
    // A null length hides the walking and drawn lines as well, even when those flags are true.
    if (meters == null) {
        BasicText(
            text = stringResource(R.string.bot_route_missing),
            style = style,
        )
    } else {
        BasicText(
            text = npcRouteLengthText(meters),
            style = style,
        )
        BasicText(
            text = stringResource(
                if (route.walking) R.string.bot_route_now_walking else R.string.bot_route_now_paused,
            ),
            style = style,
        )
        if (route.drawn) {
            BasicText(
                text = stringResource(R.string.bot_route_on_map),
                style = style,
            )
        }
    }
}

/**
 * Lengths under 1000 are passed as whole meters, so 999 shows 999 m. From 1000 up they become
 * kilometers with one decimal, so 1500 gives "1.5". String.format uses the default locale, so the
 * decimal separator may be a comma.
 */
@Composable
private fun npcRouteLengthText(meters: Int): String =
    if (meters < 1000) {
        stringResource(R.string.bot_route_length_m, meters)
    } else {
        stringResource(
            R.string.bot_route_length_km,
            String.format("%.1f", meters / 1000.0),
        )
    }

/**
 * The key from npcKindKey is matched against lamplighter, guide and santa. Any other key falls
 * back to the "other" label.
 */
@Composable
private fun npcKindLabel(kind: String): String =
    stringResource(
        when (npcKindKey(kind)) {
            "lamplighter" -> R.string.bot_route_kind_lamplighter
            "guide" -> R.string.bot_route_kind_guide
            "santa" -> R.string.bot_route_kind_santa
            else -> R.string.bot_route_kind_other
        },
    )

/**
 * The gift text is chosen in order. A null gift takes precedence over canGift, and only after that
 * does canGift pick between the offer text and the move-closer text.
 */
private fun npcGiftBlurb(bot: NpcBotDto, canGift: Boolean): String {
    if (bot.gift == null) {
        return "Ten bot nie ma jeszcze przypisanej nagrody."
    }
    return if (canGift) {
        "Poproś o dar — dostaniesz znajdźkę do swojej kolekcji."
    } else {
        "Dar wydaje z odległości do 50 m — podejdź bliżej."
    }
}

/**
 * Builds the route summary for a bot. The bot's own route length wins; otherwise a finite,
 * positive geometry length is rounded to whole meters.
 */
fun npcRouteSummary(bot: NpcBotDto, drawnRoutePoints: Int, geometryMeters: Double? = null): NpcRouteSummary {
    // The elvis means that any non-null bot.routeMeters is used as is, and the geometry is then
    // never consulted. The geometry length is used only when routeMeters is null, and only if it
    // is finite and positive. It is rounded to the nearest meter, so 1234.6 becomes 1235.
    val routeMeters = bot.routeMeters
        ?: geometryMeters
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { Math.round(it).toInt() }
    // Zero or negative lengths become null. For example, routeMeters = 0 gives null even when a
    // geometry length of 500 was passed.
    val lengthMeters = routeMeters?.takeIf { it > 0 }
    val speed = bot.speedMps
    // The finite check rejects NaN and infinite speeds. The comparison is strict, so 0.05 counts
    // as paused and 0.06 as walking.
    val walking = speed.isFinite() && bot.speedMps > NPC_WALK_MIN_MPS
    // A route counts as drawn only with at least two points, so a single point gives false.
    return NpcRouteSummary(lengthMeters, walking, drawnRoutePoints >= 2)
}
