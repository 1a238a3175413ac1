package app.valrodex.app.ui.login

/**
 * Which of the two auth forms is active; LoginUiState defaults to Login.
 */
enum class AuthMode {
    /** Sign-in form. */
    Login,

    /** Account-creation form. */
    Register,
}
