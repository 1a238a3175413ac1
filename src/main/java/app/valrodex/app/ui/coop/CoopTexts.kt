package app.valrodex.app.ui.coop

import app.valrodex.app.R
import app.valrodex.core.coop.CoopCode

/**
 * Turns coop states and the backend's `{ error }` codes into UI string resources.
 * Every known backend error code has its own wording; unknown codes fall back to
 * the HTTP status.
 */
object CoopTexts {

    val TAB_LABEL: Int = R.string.coop_tab
    val TITLE: Int = R.string.coop_title
    val INTRO: Int = R.string.coop_intro
    val TTL_NOTE: Int = R.string.coop_ttl_note
    val REFRESH: Int = R.string.coop_refresh
    val CREATE: Int = R.string.coop_create
    val CREATE_HINT: Int = R.string.coop_create_hint
    val JOIN_TITLE: Int = R.string.coop_join_title
    val JOIN_FIELD: Int = R.string.coop_join_field
    val JOIN: Int = R.string.coop_join
    val JOIN_HELP: Int = R.string.coop_join_help
    val CODE_CAPTION: Int = R.string.coop_code_caption
    val MEMBERS_CAPTION: Int = R.string.coop_members_caption
    val MEMBERS_COUNT: Int = R.string.coop_members_count
    val MEMBERS_MAP_NOTE: Int = R.string.coop_members_map_note
    val POSITION_BADGE: Int = R.string.coop_position_badge
    val COPY: Int = R.string.coop_copy
    val SHARE: Int = R.string.coop_share
    val COPIED: Int = R.string.coop_copied
    val LEAVE: Int = R.string.coop_leave
    val START: Int = R.string.coop_start
    val OPEN_MAP: Int = R.string.coop_open_map
    val HOST_BADGE: Int = R.string.coop_host_badge
    val YOU_BADGE: Int = R.string.coop_you_badge

    /** One message for "everything crashed" without echoing the raw exception. */
    val GENERIC_ERROR: Int = R.string.coop_error_generic
    /**
     * Same resource that the network_error code maps to.
     */
    val OFFLINE: Int = R.string.coop_error_offline

    /** Minimum members before a tour can be started. */
    const val MIN_MEMBERS_TO_START: Int = 2

    /** The helper line under a disabled *Start tour* button, or null when it may be enabled. */
    fun startHintRes(isHost: Boolean, status: String, memberCount: Int): Int? {
        // Guests always get the guest hint, whatever the status or member count.
        if (!isHost) return R.string.coop_start_hint_guest
        // Order matters: started is checked before open, and any status other than open or
        // started, including unknown ones, gets the closed hint.
        return when {
            status == "started" -> R.string.coop_start_hint_started
            status != "open" -> R.string.coop_start_hint_closed
            memberCount < MIN_MEMBERS_TO_START -> R.string.coop_start_hint_need_members
            else -> null
        }
    }

    /**
     * Any status other than started or closed, including unknown ones, is shown as open.
     */
    fun statusRes(status: String): Int = when (status) {
        "started" -> R.string.coop_status_started
        "closed" -> R.string.coop_status_closed
        else -> R.string.coop_status_open
    }

    fun createdNoticeRes(): Int = R.string.coop_notice_created

    fun joinedNoticeRes(alreadyMember: Boolean): Int =
        if (alreadyMember) R.string.coop_notice_already_member else R.string.coop_notice_joined

    fun leftNoticeRes(hostHandedOver: Boolean): Int =
        if (hostHandedOver) R.string.coop_notice_host_handed else R.string.coop_notice_left

    fun startedNoticeRes(): Int = R.string.coop_notice_started

    fun copiedNoticeRes(): Int = R.string.coop_copied

    /** A problem with what was typed, or null when [rawInput] looks like a complete code. */
    fun codeProblemRes(rawInput: String): Int? {
        // Checks run on the normalized code: empty first, then length, so a code that is too long
        // also gets the short message.
        val normalized = CoopCode.normalize(rawInput)
        return when {
            normalized.isEmpty() -> R.string.coop_code_empty
            normalized.length != 6 -> R.string.coop_code_short
            // A confusable character gets its own message before the generic alphabet check.
            CoopCode.hasConfusingChar(normalized) -> R.string.coop_code_confusing
            !CoopCode.isValid(normalized) -> R.string.coop_code_alphabet
            else -> null
        }
    }

    /**
     * "FM9 2X7" — the code split after its first three characters.
     */
    fun codeSpaced(code: String): String {
        // Only trims and uppercases, so inner spaces are kept; e.g. " fm92x7 " becomes "FM9 2X7",
        // and three characters or fewer come back unsplit with no trailing space.
        val normalized = code.trim().uppercase()
        if (normalized.length <= 3) return normalized
        return normalized.substring(0, 3) + " " + normalized.substring(3)
    }

    /**
     * The reason for a failed request, in order of trust:
     *  1. the stable [errorCode] the backend put in `{ error }`;
     *  2. otherwise the message mapped from [httpStatus], or null when there is none.
     */
    fun errorTextRes(errorCode: String?, httpStatus: Int? = null): Int? = when (errorCode) {
        "not_a_member" -> R.string.coop_error_not_a_member
        "lobby_not_found" -> R.string.coop_error_not_found
        "lobby_expired" -> R.string.coop_error_expired
        "lobby_closed" -> R.string.coop_error_closed
        "bad_code" -> R.string.coop_error_bad_code
        "not_host" -> R.string.coop_error_not_host
        "not_enough_members" -> R.string.coop_error_not_enough_members
        "lobby_full" -> R.string.coop_error_full
        "lobby_already_started" -> R.string.coop_error_already_started
        "route_not_found" -> R.string.coop_error_route_not_found
        "code_exhausted" -> R.string.coop_error_code_exhausted
        "too_many_requests" -> R.string.coop_error_too_many
        "unauthorized" -> R.string.coop_error_unauthorized
        "network_error" -> R.string.coop_error_offline
        // Unknown or missing code: fall back to the HTTP status.
        else -> statusTextRes(httpStatus)
    }

    /**
     * The status fallback reuses error-code wording: 400 reads as a bad code, 403 as not-host, 409
     * as closed. Any 5xx gives the generic error; other statuses and null give null.
     */
    private fun statusTextRes(httpStatus: Int?): Int? = when (httpStatus) {
        400 -> R.string.coop_error_bad_code
        401 -> R.string.coop_error_unauthorized
        403 -> R.string.coop_error_not_host
        404 -> R.string.coop_error_not_found
        409 -> R.string.coop_error_closed
        410 -> R.string.coop_error_expired
        429 -> R.string.coop_error_too_many
        else -> if (httpStatus != null && httpStatus >= 500) {
            R.string.coop_error_generic
        } else {
            null
        }
    }
}
