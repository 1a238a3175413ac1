/*
 * Exercises LoginScreen with a real LoginViewModel over an AppContainer that reaches a local
 * GameServer through the API root system property. Each test types and clicks through the screen,
 * then waits with await, which idles the main looper so server answers can land, until the
 * onAuthenticated callback has fired once with the expected just-registered flag. Assertions then
 * read the session from the container's token store or the account from the server state. The rule
 * chain registers ComponentActivity before the compose rule launches it.
 */
package app.valrodex.app.ui.login

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.OAuthDeepLink
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The login screen and its view model against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginScreenTest {
    val compose = createComposeRule()

    /** The compose rule's host activity is not in the app's manifest: it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule, since the chain makes it the outer rule.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var server: GameServer
    private lateinit var container: AppContainer
    /**
     * Each value LoginScreen passes to its callback, in order; awaitAuthenticated expects exactly
     * one.
     */
    private val authenticated = mutableListOf<Boolean>()
    private val viewModels = ViewModelStore()

    @Before
    fun setUp() {
        server = GameServer().start()
        // Set before the AppContainer is built, and cleared in tearDown because system properties
        // are JVM-wide.
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        val app = ApplicationProvider.getApplicationContext<Application>()
        container = AppContainer(app, CrashReportStore(app))
        val viewModel = ViewModelProvider(viewModels, LoginViewModel.factory(container.authRepository))[LoginViewModel::class.java]

        compose.setContent { LoginScreen(viewModel) { authenticated += it } }
    }

    @After
    fun tearDown() {
        // Clearing the store ends the login view model before the server stops.
        viewModels.clear()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    /** Runs the main looper (server answers resume there) until [done]. */
    private fun await(done: () -> Boolean) {
        // Each poll idles the main looper first, then checks done; waitUntil fails after 20 s.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            done()
        }
    }

    private fun awaitAuthenticated(justRegistered: Boolean) {
        await { authenticated.isNotEmpty() }
        // Compares the whole list, so a second callback or a wrong flag fails: sign-in and guest
        // expect false, registration true.
        assertEquals(listOf(justRegistered), authenticated)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndTheRightOneSignsIn() {
        // The account is created directly in the server state, with role user.
        server.state.newAccount("jan@example.com", "walk-the-city", "user")
        compose.onNodeWithText("Email").performTextInput("jan@example.com")
        compose.onNodeWithText("Password").performTextInput("wrong-pass")
        // The last node reading Sign in is the one clicked, after scrolling it into view.
        compose.onAllNodesWithText("Sign in").onLast().performScrollTo().performClick()
        // The error comes from the server's answer, so it is awaited rather than asserted at once.
        await { compose.onAllNodesWithText("Wrong email or password.").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Password").performTextReplacement("walk-the-city")
        compose.onAllNodesWithText("Sign in").onLast().performScrollTo().performClick()
        awaitAuthenticated(justRegistered = false)
        assertEquals("jan@example.com", container.tokenStore.session.value?.email)
    }

    @Test
    fun registerAsksForTheSamePasswordTwice() {
        compose.onNodeWithText("Register").performScrollTo().performClick()
        compose.onNodeWithText("Email").performTextInput("ola@example.com")
        compose.onNodeWithText("Password").performTextInput("walk-the-city")
        compose.onNodeWithText("Repeat password").performTextInput("walk-the-town")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        // Asserted right after the click with no wait, so the mismatch message has to appear
        // without a server round trip.
        compose.onNodeWithText("The passwords do not match.").assertExists()

        compose.onNodeWithText("Repeat password").performTextReplacement("walk-the-city")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        awaitAuthenticated(justRegistered = true)
        // The new account's role is read straight from the server state.
        assertEquals("user", server.state.accountByEmail("ola@example.com")?.role)
    }

    @Test
    fun aGuestEntersWithoutAnAccount() {
        compose.onNodeWithText("Continue as guest").performScrollTo().performClick()
        awaitAuthenticated(justRegistered = false)
        assertEquals(true, container.tokenStore.session.value?.isGuest)
    }

    @Test
    fun aProviderOpensTheBrowserAndItsReturnLinkSignsIn() {
        // The provider button is waited for, so it need not be there at the first composition.
        await { compose.onAllNodesWithText("Continue with Google").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Continue with Google").performScrollTo().performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The click started an activity; its data URL is the provider's start page on the server.
        val startUrl = shadowOf(app).nextStartedActivity.dataString!!
        compose.onNodeWithText("Finishing sign-in…").assertExists()

        // The browser's part: the provider's page sends it back to the app's link.
        val browser = URL(startUrl).openConnection() as HttpURLConnection
        // Redirects are off so the Location header, the link back to the app, can be read instead
        // of followed.
        browser.instanceFollowRedirects = false
        val returnLink = browser.getHeaderField("Location")
        // Handing the link to OAuthDeepLink plays the part of the system opening the app from the
        // browser.
        OAuthDeepLink.deliver(returnLink)

        awaitAuthenticated(justRegistered = false)
        assertEquals("player@google.oauth.valrodex.local", container.tokenStore.session.value?.email)
    }
}
