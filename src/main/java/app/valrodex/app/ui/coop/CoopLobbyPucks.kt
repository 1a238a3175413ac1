package app.valrodex.app.ui.coop

import app.valrodex.core.coop.CoopLobbyDto
import app.valrodex.core.coop.CoopMemberDto

/**
 * Adapts a [CoopLobbyDto] into freshness-filtered [LobbyPuck]s, reading positions
 * straight off the lobby snapshot.
 *
 * - filtered by [CoopTrackRules.isValidPosition]
 * - age from each member's own `updatedAt` via [CoopTrackRules.ageSeconds]
 * - "me" excluded by the caller-passed [myUserId]; capped at [max]
 * - appearance taken from each member's `appearance`
 */
object CoopLobbyPucks {

    /** Prefix for lobby marker ids. */
    const val LOBBY_PUCK_PREFIX = "lobby-"

    fun from(
        lobby: CoopLobbyDto?,
        myUserId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
        max: Int = CoopTrackRules.MAX_PUCKS,
    ): List<LobbyPuck> {
        // A null lobby, a non-member, or a status other than open or started yields no pucks at
        // all.
        if (lobby == null) return emptyList()
        if (!CoopTrackRules.isTracking(lobby.status, lobby.isMember)) return emptyList()
        // Members missing either coordinate are dropped here, before the validity and freshness
        // filters in peers.
        val peers = lobby.members.mapNotNull { m ->
            val lat = m.lat ?: return@mapNotNull null
            val lng = m.lng ?: return@mapNotNull null
            CoopPeerPosition(
                userId = m.userId,
                label = m.label,
                lat = lat,
                lng = lng,
                heading = m.heading,
                ageSeconds = CoopTrackRules.ageSeconds(m.updatedAt, nowEpochMs),
            )
        }
        // On a duplicated userId this keeps the last member, while peers keeps the first position,
        // so appearance and position may come from different entries.
        val appearanceByUser = lobby.members.associateBy { it.userId }
        return CoopTrackRules.peers(peers, myUserId = myUserId, max = max).mapNotNull { position ->
            val member = appearanceByUser[position.userId] ?: return@mapNotNull null
            LobbyPuck(
                key = LOBBY_PUCK_PREFIX + position.userId,
                label = position.label,
                lat = position.lat,
                lng = position.lng,
                heading = CoopTrackRules.headingOrNull(position.heading),
                appearance = member.appearance,
            )
        }
    }
}
