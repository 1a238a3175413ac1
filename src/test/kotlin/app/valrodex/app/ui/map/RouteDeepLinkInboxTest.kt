/*
 * Checks the RouteDeepLinkInbox singleton. deliver returns the route id only for a plain share
 * URL, and other links return null without replacing the held id. take hands the id out once and
 * then clears it.
 */
package app.valrodex.app.ui.map

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteDeepLinkInboxTest {
    @Test
    fun aShareLinkIsHeldOnceAndOtherLinksAreIgnored() {
        assertEquals("route-7", RouteDeepLinkInbox.deliver(routeShareUrl("route-7")))
        assertNull(RouteDeepLinkInbox.deliver("valrodex://auth/oauth?ticket=t"))
        // An extra path segment after the id makes the link unusable as a share link.
        assertNull(RouteDeepLinkInbox.deliver("$ROUTE_SHARE_BASE_URL/route-7/extra"))
        assertNull(RouteDeepLinkInbox.deliver("https://elsewhere.example/r/route-7"))
        assertEquals("route-7", RouteDeepLinkInbox.pending.value)
        assertEquals("route-7", RouteDeepLinkInbox.take())
        assertNull(RouteDeepLinkInbox.take())
    }
}
