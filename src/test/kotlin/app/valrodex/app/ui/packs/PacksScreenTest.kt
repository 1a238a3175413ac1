/*
 * Drives the packs screen as the admin against a GameServer and downloads the city pack through
 * the UI after forcing token renewal. The network is then cut, so a second download fails and
 * shows an error. The routes repository must still list routes from the installed pack, while a
 * route outside the pack fails with the pack_required code.
 */
package app.valrodex.app.ui.packs

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.performClick
import app.valrodex.app.ui.account.AccountTestHost
import app.valrodex.app.ui.account.AccountTestHost.waitFor
import app.valrodex.app.ui.account.AccountTestHost.waitForText
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin's city pack: downloaded from the packs screen, then read when the server is gone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PacksScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = AccountTestHost.rules(compose)

    private val server = GameServer().start()
    /**
     * restore opens the switch before the container is built. The container's calls then go
     * through network.apiRoot, so cut stops them later.
     */
    private val network = AccountTestHost.NetworkSwitch(server).apply { restore() }
    private val container = AccountTestHost.container(server, network.apiRoot)

    @After
    fun tearDown() {
        // The API root is a JVM-wide system property, so it is cleared for the test classes that
        // run after this one.
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        network.cut()
        server.stop()
    }

    @Test
    fun theDownloadedPackServesTheRoutesOffline() {
        // getOrThrow makes a failed sign-in fail the test here, not later on the screen.
        runBlocking { container.authRepository.login("admin@valrodex.test", "admin-pass-1").getOrThrow() }
        // The access token has expired: the list and the download each renew the session.
        server.expireAccessTokens()
        compose.setContent { PacksScreen(container.packsRepository, onBack = {}) }
        compose.waitForText("Not downloaded")
        // The loading spinner goes away before the button settles where it is tapped.
        compose.waitFor { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Expiring the tokens again after the list has loaded makes the download itself renew the
        // session.
        server.expireAccessTokens()
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("Version 3 downloaded.")
        compose.onNodeWithText("Installed (version 3)").assertExists()

        // A failed download again says so beside the installed pack.
        network.cut()
        compose.onNodeWithText("Download again").performClick()
        compose.waitForText("No connection. Check your internet and try again.")

        // The network is still cut here, so these results can only come from the downloaded pack.
        val routes = runBlocking { container.routesRepository.listRoutes().getOrThrow() }
        assertEquals(listOf("Old Town loop", "Royal Route"), routes.map { it.name })
        val missing = runBlocking { container.routesRepository.getRoute("r-none").exceptionOrNull() }
        assertEquals("pack_required", (missing as ApiException).code)
    }
}
