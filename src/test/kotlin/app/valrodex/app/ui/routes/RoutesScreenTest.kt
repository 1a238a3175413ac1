/*
 * Shows RoutesScreen with a RoutesViewModel, a location set by fakeLocation and the GameServer's
 * two routes. It checks list order and distance labels, the radius filter and its saved setting,
 * word search without diacritics, listing routes outside the radius, and opening a route by
 * tapping its card. setUp builds a fresh container for each test. tearDown clears the view model
 * store and the API root property before stopping the server.
 */
package app.valrodex.app.ui.routes

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.app.ui.fakeLocation
import app.valrodex.core.AppContainer
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The routes tab against the server stand-in: "Old Town loop" starts ~0.6 km and "Royal Route" ~1.1 km from the fix used here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class RoutesScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = composeRuleChain(compose)

    private val server = GameServer().start()
    /**
     * Built in setUp, so each test starts from a new container on this instance's server.
     */
    private lateinit var container: AppContainer
    /**
     * Collects the route ids passed to onOpenRouteOnMap, in tap order.
     */
    private val opened = mutableListOf<String>()
    private val viewModels = ViewModelStore()

    @Before fun setUp() { container = containerFor(server) }

    @After fun tearDown() {
        // Clearing the store calls onCleared on the view model before the server stops.
        viewModels.clear()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    /**
     * The location is faked before the view model is created. The default fix is the one the class
     * comment measures distances from.
     */
    private fun showRoutes(lat: Double = 52.2530, lng: Double = 21.0110) {
        fakeLocation(lat, lng)
        val viewModel = ViewModelProvider(
            viewModels,
            RoutesViewModel.factory(
                container.routesRepository, container.authRepository, container.userSettingsStore, container.locationProvider,
            ),
        )[RoutesViewModel::class.java]
        compose.setContent {
            RoutesScreen(viewModel, null, onOpenSettings = {}, onOpenRouteOnMap = { opened += it }, showDebugMenu = false, onLogout = {})
        }
    }

    /**
     * Waits up to 5 s for at least one node with the text. With substring set, a partial label
     * also matches.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listsTheNearbyRoutesNearestFirst() {
        showRoutes()
        waitForText("Old Town loop")
        compose.onNodeWithText("Royal Route").assertExists()
        compose.onNodeWithText("2 routes · Nearest first").assertExists()
        // Distances under 1 km show in whole metres and larger ones in kilometres with one
        // decimal, giving 617 m and 1.1 km.
        compose.onNodeWithText("617 m away", substring = true).assertExists()
        compose.onNodeWithText("1.1 km away", substring = true).assertExists()
    }

    @Test
    fun aSmallerRadiusDropsTheFartherRouteAndIsSaved() {
        showRoutes()
        waitForText("Royal Route")
        // Choosing 1 km drops Royal Route at about 1.1 km and keeps Old Town loop at 617 m.
        compose.onNodeWithText("1 km").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Royal Route").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Old Town loop").assertExists()
        compose.onNodeWithText("Show all routes").assertExists()
        // The choice is stored in the user settings as the whole number 1.
        assertEquals(1, container.userSettingsStore.current().nearbyRadiusKm)
    }

    @Test
    fun searchMatchesEveryWordAcrossNameAndDescriptionWithoutDiacritics() {
        showRoutes()
        waitForText("Old Town loop")
        // Every typed word must match somewhere in the name or description, and "przedmiescie" is
        // typed without diacritics. Old Town loop fails at least one word, so it leaves the list.
        compose.onNodeWithText("Search routes").performTextInput("royal przedmiescie")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Old Town loop").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Royal Route").assertExists()
    }

    @Test
    fun showAllListsTheRoutesOutsideTheRadius() {
        // This fix is far from both routes, so the default radius leaves the list empty.
        showRoutes(lat = 50.0614, lng = 19.9366)
        waitForText("No routes nearby")
        compose.onAllNodesWithText("Old Town loop").assertCountEquals(0)
        compose.onNodeWithText("Show all routes").performClick()
        waitForText("Old Town loop")
        compose.onNodeWithText("Royal Route").assertExists()
        // Both routes now show in kilometres, since each is more than 1 km away.
        compose.onAllNodesWithText("km away", substring = true).assertCountEquals(2)
    }

    @Test
    fun tappingACardOpensThatRouteOnTheMap() {
        showRoutes()
        waitForText("Royal Route")
        compose.onNodeWithText("Royal Route").performClick()
        // The card passes its route id to the callback, not its name.
        assertEquals(listOf("r-royal-route"), opened)
    }
}
