package app.valrodex.app.ui.exit

import app.valrodex.app.R
import app.valrodex.app.ui.Destinations

/** Rules of the system back on the app's top screens. */
object ExitGuard {
    /** Top screens of the app: back there leaves the app instead of going to another screen. */
    private val closingRoutes = setOf(Destinations.Login, Destinations.Welcome, Destinations.Character, Destinations.Main)

    fun closesApp(route: String?): Boolean = route in closingRoutes

    /** A guest is asked first, because leaving ends the guest account. */
    fun onBack(isGuest: Boolean): ExitAction = if (isGuest) ExitAction.ASK_GUEST else ExitAction.CLOSE

    /** One dialog at a time. */
    fun opensDialog(showDialog: Boolean): Boolean = !showDialog

    fun dialog(): ExitDialogContent = ExitDialogContent(
        titleRes = R.string.guest_exit_title,
        bodyRes = R.string.guest_exit_body,
        stayRes = R.string.guest_exit_stay,
        leaveRes = R.string.guest_exit_leave,
        createAccountRes = R.string.guest_exit_create_account,
    )

    /** Leaving as a guest deletes the guest account. */
    fun deletesAccount(guest: Boolean): Boolean = guest
}
