/*
 * Route name constants; navigate calls and current-route checks compare against these strings.
 */
package app.valrodex.app.ui

/** Rotas do app. */
object Destinations {
    const val Welcome = "welcome"
    const val Login = "login"
    const val GuestUpgrade = "guest_upgrade"
    const val Character = "character"
    const val Main = "main"
}
