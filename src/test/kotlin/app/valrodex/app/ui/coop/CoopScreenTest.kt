/*
 * Drives the coop screen with two players who share one GameServer. Each Player registers its own
 * account and holds its own AppContainer and CoopViewModel, and the single composition swaps
 * between them through the shown state. A test goes through createLobby with the host on screen,
 * then guestJoins switches to the guest and waits for the member count; show(host) plus Refresh
 * brings the host's view up to date. tearDown clears every view model store, then the API root
 * property, then stops the server.
 */
package app.valrodex.app.ui.coop

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.core.AppContainer
import app.valrodex.core.coop.CoopApiFactory
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The coop tab against the server stand-in, with two players: each has its own app container
 * (its own signed-in session), as on two phones; the screen shows one player at a time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class CoopScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = composeRuleChain(compose)

    /**
     * Started when the test instance is built, so it is already running when setUp registers the
     * two accounts against it.
     */
    private val server = GameServer().start()
    private lateinit var host: Player
    private lateinit var guest: Player
    /**
     * Read inside setContent, so assigning it recomposes the screen with the other player's view
     * model and user id: 0 is the host, anything else the guest.
     */
    private var shown by mutableIntStateOf(0)
    /**
     * Counts onOpenMap calls; createsALobbyWithThePlayerAsHost expects exactly one after its
     * single tap.
     */
    private var mapOpened = 0

    private val viewModels = mutableListOf<ViewModelStore>()

    /**
     * Each player gets a fresh ViewModelStore, recorded in viewModels for tearDown, and a CoopApi
     * built on its own container's token store, so the two view models act under different
     * sessions.
     */
    private inner class Player(val container: AppContainer, val userId: String) {
        val viewModel = ViewModelProvider(
            ViewModelStore().also { viewModels += it },
            CoopViewModel.factory(CoopApiFactory.create(container.tokenStore), container.authRepository),
        )[CoopViewModel::class.java]
    }

    private fun player(email: String): Player {
        val container = containerFor(server)
        // getOrThrow makes a failed registration fail the test in setUp rather than later.
        val session = runBlocking { container.authRepository.register(email, "secret-pass-1") }.getOrThrow()
        return Player(container, session.userId)
    }

    @Before fun setUp() {
        host = player("host@valrodex.test")
        guest = player("guest@valrodex.test")
        compose.setContent {
            val p = if (shown == 0) host else guest
            CoopScreen(p.viewModel, p.userId, onOpenMap = { mapOpened++ })
        }
    }

    @After fun tearDown() {
        viewModels.forEach { it.clear() }
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    private fun show(p: Player) {
        // Compared by identity: any player other than the host shows the guest.
        shown = if (p === host) 0 else 1
        compose.waitForIdle()
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun createLobby(): String {
        compose.onNodeWithText("Create lobby").performClick() // the tab
        compose.onAllNodesWithText("Create lobby")[1].performClick() // the button
        waitForText("Lobby code")
        // The code is read from the host's view model state; the !! fails the test if no lobby was
        // set.
        return host.viewModel.uiState.value.lobby!!.code
    }

    private fun guestJoins(code: String) {
        show(guest)
        // The code is typed lower-cased, so the join has to go through with the code in lower
        // case.
        compose.onNodeWithText("Lobby code").performTextInput(code.lowercase())
        compose.onNodeWithText("Join").performClick()
        waitForText("2 of 8", substring = true)
    }

    @Test
    fun createsALobbyWithThePlayerAsHost() {
        val code = createLobby()
        compose.onNodeWithText(CoopTexts.codeSpaced(code)).assertExists()
        compose.onNodeWithText("Lobby $code created", substring = true).assertExists()
        compose.onNodeWithText("Open").assertExists()
        compose.onNodeWithText("Host").assertExists()
        compose.onNodeWithText("You").assertExists()
        compose.onNodeWithText("At least 2 players are needed to start.").assertExists()
        compose.onNodeWithText("Open the map").performClick()
        assertEquals(1, mapOpened)
    }

    @Test
    fun aSecondPlayerJoinsByCodeAndSeesBothMembers() {
        val code = createLobby()
        guestJoins(code)
        compose.onNodeWithText("You joined lobby $code.").assertExists()
        compose.onNodeWithText("Host").assertExists()
        compose.onNodeWithText("You").assertExists()
        assertEquals(2, guest.viewModel.uiState.value.lobby!!.members.size)
        compose.onNodeWithText("Waiting for the host to start the tour.").assertExists()
    }

    @Test
    fun theHostStartsOnceSomeoneJoined() {
        val code = createLobby()
        guestJoins(code)
        show(host)
        // The host's view is refreshed by hand before its member count is awaited.
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("2 of 8", substring = true)
        compose.onNodeWithText("Start tour").assertIsEnabled().performClick()
        waitForText("Started")
        compose.onNodeWithText("The tour has started.").assertExists()
    }

    @Test
    fun leavingReturnsToJoinOrCreate() {
        val code = createLobby()
        guestJoins(code)
        // The guest is still on screen from guestJoins, so it is the guest who leaves.
        compose.onNodeWithText("Leave lobby").performClick()
        waitForText("You left the lobby.")
        compose.onNodeWithText("Join a lobby").assertExists()
        show(host)
        compose.onNodeWithContentDescription("Refresh").performClick()
        // After the guest left, the host's refreshed count drops back to one.
        waitForText("1 of 8", substring = true)
    }
}
