package app.valrodex.app.ui.map.puck3d

import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.app.ui.map.npc.NpcPose
import app.valrodex.app.ui.map.npc.npcAppearanceFor
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.model.NpcBotDto
import app.valrodex.puck3d.CharacterPucksLayer
import app.valrodex.puck3d.PuckKind
import app.valrodex.puck3d.PuckSpec

/** Nearby peers sit at their reported physical position. */
fun NearbyUserDto.toPuckSpec(): PuckSpec = PuckSpec(
    key = key,
    kind = PuckKind.NEARBY,
    lng = lng,
    lat = lat,
    heading = heading?.toFloat(),
    modelKey = CharacterPucksLayer.modelKey(appearance),
)

/**
 * NPC pucks sit at their live [pose] when supplied, otherwise at their
 * reported position. The appearance defaults to the one for the NPC's kind.
 */
fun NpcBotDto.toPuckSpec(
    appearance: CharacterAppearance = npcAppearanceFor(kind),
    pose: NpcPose? = null,
): PuckSpec =
    PuckSpec(
        key = key,
        kind = PuckKind.NPC,
        lng = pose?.lng ?: lng,
        lat = pose?.lat ?: lat,
        heading = pose?.bearingDeg?.toFloat() ?: bearing.toFloat(),
        modelKey = CharacterPucksLayer.modelKey(appearance),
    )

/** Group-coop lobby pucks sit at their lobby position. */
fun LobbyPuck.toPuckSpec(): PuckSpec =
    PuckSpec(
        key = key,
        kind = PuckKind.LOBBY,
        lng = lng,
        lat = lat,
        heading = heading,
        modelKey = CharacterPucksLayer.modelKey(appearance),
    )
