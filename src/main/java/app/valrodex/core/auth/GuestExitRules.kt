package app.valrodex.core.auth

/** When leaving a session also deletes the account on the server. */
object GuestExitRules {
    /** A guest account has no way back in once its tokens are gone, so leaving deletes it. */
    fun deletesAccount(session: SessionSnapshot?): Boolean = session?.isGuest == true

    /**
     * A guest session left over from an earlier process: the same guest is still signed in as at
     * startup, so the user never came back to it through the app.
     */
    fun abandonedGuestSession(atStartup: SessionSnapshot?, now: SessionSnapshot?): Boolean =
        atStartup != null && atStartup.isGuest && now?.userId == atStartup.userId
}
