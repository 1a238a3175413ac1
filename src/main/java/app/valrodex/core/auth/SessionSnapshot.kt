package app.valrodex.core.auth

/**
 * The signed-in user and their tokens, as the token store holds them.
 * Guest and admin accounts are told apart by the server's [role].
 */
data class SessionSnapshot(
    val userId: String,
    val email: String,
    val role: String,
    val accessToken: String,
    val refreshToken: String,
) {
    val isGuest: Boolean get() = role == ROLE_GUEST
    val isAdmin: Boolean get() = role == ROLE_ADMIN

    companion object {
        const val ROLE_GUEST = "guest"
        const val ROLE_ADMIN = "admin"
    }
}
