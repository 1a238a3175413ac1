/*
 * Serializable snapshot of a co-op lobby, where every field has a default so partial payloads
 * still decode. The derived properties compare the status and role strings against the companion
 * constants.
 */
package app.valrodex.core.coop

import kotlinx.serialization.Serializable

@Serializable
data class CoopLobbyDto(
    val code: String = "",
    val status: String = STATUS_OPEN,
    val routeId: String? = null,
    val routeName: String? = null,
    val hostUserId: String = "",
    val maxMembers: Int = 8,
    val memberCount: Int = 0,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val startedAt: String? = null,
    val isHost: Boolean = false,
    val isMember: Boolean = false,
    val positionsVisible: Boolean = false,
    val members: List<CoopMemberDto> = emptyList(),
) {
    val isOpen: Boolean get() = status == STATUS_OPEN
    val isStarted: Boolean get() = status == STATUS_STARTED
    val isClosed: Boolean get() = status == STATUS_CLOSED
    /**
     * Uses the reported memberCount rather than members.size, so a count of 8 against 8 reads as
     * full even when the list is empty.
     */
    val isFull: Boolean get() = memberCount >= maxMembers
    /**
     * Needs all three conditions at once: a host alone (count 1) in an open lobby still gets
     * false.
     */
    val canStart: Boolean get() = isHost && isOpen && memberCount >= MIN_MEMBERS_TO_START

    /**
     * Returns null when no member has the exact role "host"; guests then holds every member.
     */
    val host: CoopMemberDto? get() = members.firstOrNull { it.role == ROLE_HOST }
    val guests: List<CoopMemberDto> get() = members.filter { it.role != ROLE_HOST }

    /** Tekst zaproszenia z kodem lobby i liczbą osób. */
    val invitation: String
        get() = "Zwiedzamy razem? Wejdź do valrodex i dołącz kodem $code ($memberCount os.)"

    companion object {
        const val STATUS_OPEN = "open"
        const val STATUS_STARTED = "started"
        const val STATUS_CLOSED = "closed"

        const val ROLE_HOST = "host"
        const val ROLE_GUEST = "guest"

        const val MIN_MEMBERS_TO_START = 2
        const val DEFAULT_MAX_MEMBERS = 8
        const val CODE_LENGTH = 6
    }
}
