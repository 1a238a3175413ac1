/*
 * Checks ExitGuard's back rules as plain calls: Main and Login close the app while GuestUpgrade
 * does not, an account closes on back while a guest is asked first, and the dialog opens only when
 * it is not already shown.
 */
package app.valrodex.app.ui.exit

import app.valrodex.app.ui.Destinations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitGuardTest {
    @Test
    fun backOnATopScreenClosesForAnAccountAndAsksAGuestOnce() {
        assertTrue(ExitGuard.closesApp(Destinations.Main))
        assertTrue(ExitGuard.closesApp(Destinations.Login))
        assertFalse(ExitGuard.closesApp(Destinations.GuestUpgrade))
        assertEquals(ExitAction.CLOSE, ExitGuard.onBack(isGuest = false))
        assertEquals(ExitAction.ASK_GUEST, ExitGuard.onBack(isGuest = true))
        assertTrue(ExitGuard.opensDialog(showDialog = false))
        assertFalse(ExitGuard.opensDialog(showDialog = true))
    }
}
