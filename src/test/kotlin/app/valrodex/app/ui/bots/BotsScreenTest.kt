/*
 * Checks that the bots list loads from a stub GameServer, orders bots by distance from a faked
 * location and reports the tapped bot's id. Each test instance starts its own server at
 * construction; tearDown clears the API-root system property and stops the server, so the next
 * test starts clean. The tall screen qualifier lets both listed bots lay out at once, so their
 * bounds can be compared.
 */
package app.valrodex.app.ui.bots

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.app.ui.fakeLocation
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class BotsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = composeRuleChain(compose)

    /**
     * Started when the test instance is built, before the container is pointed at it.
     */
    private val server = GameServer().start()

    @After fun tearDown() {
        // The API root is a process-wide system property; clearing it keeps it from carrying over
        // into the next test.
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun listsTheActiveBotsNearestFirstAndOpensOneOnTheMap() {
        // South of the Royal Route, where the guide walks; the flower seller is in the Old Town.
        fakeLocation(52.2400, 21.0170)
        val container = containerFor(server)
        val opened = mutableListOf<String>()
        compose.setContent {
            BotsScreen(container.api, container.locationProvider, onBack = {}, onOpenOnMap = { opened += it })
        }
        // Waits up to 5 s for the list to arrive from the server.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("City guide").fetchSemanticsNodes().isNotEmpty() }
        val guideTop = compose.onNodeWithText("City guide").fetchSemanticsNode().boundsInRoot.top
        val sellerTop = compose.onNodeWithText("Flower seller").fetchSemanticsNode().boundsInRoot.top
        // A smaller top means higher on screen, so the nearer bot must come first.
        assertTrue("nearest first", guideTop < sellerTop)
        // No node at all for the night watchman: the list leaves that bot out.
        assertEquals(0, compose.onAllNodesWithText("Night watchman").fetchSemanticsNodes().size)
        compose.onNodeWithText("City guide").performClick()
        // The tap hands the bot's id, not its name, to onOpenOnMap.
        assertEquals(listOf("bot-guide"), opened)
    }
}
