/*
 * Runs the profile screen on the container built by ValrodexApplication. The GameServer must
 * therefore be up, and its API root set, before the application starts. A new account plays the
 * Old Town route and a find to earn tokens, then redeems the first catalog item with two taps. The
 * test checks the shown balance, the confirmation text and the server's record.
 */
package app.valrodex.app.ui.profile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ValrodexApplication
import app.valrodex.app.ui.account.AccountTestHost
import app.valrodex.app.ui.account.AccountTestHost.waitForText
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile's rewards, on the application's own container, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ValrodexApplication::class)
class ProfileScreenTest {
    companion object {
        /**
         * One server serves every test in the class and lives in the companion object.
         */
        private lateinit var server: GameServer

        // The application builds its container when it is created, so the server comes first.
        @JvmStatic @BeforeClass
        fun startServer() {
            server = GameServer().start()
            System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            // Clearing the property keeps later test classes from building containers against a
            // stopped server.
            System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
            server.stop()
        }
    }

    private val compose = createComposeRule()
    @get:Rule val rules = AccountTestHost.rules(compose)

    @Test
    fun aRewardRedeemedFromTheProfileLowersTheBalance() {
        // This is the container the application built at start, pointed at the server through the
        // property set in startServer.
        val container = ApplicationProvider.getApplicationContext<ValrodexApplication>().container
        val session = runBlocking {
            container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow()
                .also { AccountTestHost.playOldTownAndAFind(container) }
        }
        compose.setContent {
            ProfileScreen(
                character = PlayerCharacter(session.userId, "Ola", CharacterGender.Other),
                progressRepository = container.progressRepository,
                onBack = {},
                onEditCharacter = {},
                onOpenActiveRoute = {},
            )
        }
        // Waiting for the loaded balance of 120 makes sure the catalog is on screen before any
        // button is tapped.
        compose.waitForText("120")
        // The first catalog card is the beret.
        compose.onAllNodes(hasText("Wymień") and hasClickAction())[0].performScrollTo().performClick()
        // The second tap goes to the last clickable node carrying the same text.
        compose.onAllNodes(hasText("Wymień") and hasClickAction()).onLast().performClick()
        // The drop from 120 to 90 means the beret costs 30 tokens in the server's catalog.
        compose.waitForText("90")
        compose.onNodeWithText("Wymieniono: Beret.", substring = true).assertExists()
        // Exactly one redemption on the server shows that the two taps made a single redeem.
        assertEquals(1, server.state.accounts.getValue(session.userId).redemptions.size)
    }
}
