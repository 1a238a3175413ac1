/*
 * Opens the character studio screen for a freshly registered account and checks how it hosts the
 * studio page in a WebView. openStudio registers a user, puts a profile on the stub server to get
 * its tag, and composes the screen; the tests then read the ShadowWebView's loaded URL and
 * evaluated scripts and call its WebViewClient directly. Because no script runs here, a test plays
 * the page by passing JSON state to the last script callback. backs and updated record the
 * screen's onBack and onCharacterUpdated calls, and the assertions compare them with what the
 * server and the character store now hold.
 */
package app.valrodex.app.ui.character

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.app.ui.testApp
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.settings.TravelMode
import app.valrodex.stub.WebViewApkSettings
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The account's character studio: the page the server serves, with the session handed over. The
 * WebView here loads URLs but runs no script, so the test answers the app's script calls the way
 * the studio page does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WebViewApkSettings::class], instrumentedPackages = ["androidx.webkit"])
class CharacterStudioScreenTest {
    /**
     * Used to read the activity started when a link leaves the studio's site.
     */
    private val app = testApp()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = composeRuleChain(compose)

    private val server = GameServer().start()
    private val container: AppContainer = containerFor(server)
    /**
     * Set by openStudio; every test must call it before reading these.
     */
    private lateinit var session: SessionSnapshot
    private lateinit var character: PlayerCharacter
    private var backs = 0
    private var updated: PlayerCharacter? = null

    @After fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    /**
     * Runs the main looper on each poll so work posted there by the screen runs; gives up after 10
     * s.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found.
     */
    private fun View.webView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).webView() }
        else -> null
    }

    /** Opens the studio for a character made in the app's creator, and returns its WebView. */
    private fun openStudio(): WebView {
        session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        // Putting the profile makes the server assign the tag that the character below carries.
        val made = runBlocking { container.progressRepository.putProfile("Ola", "Female", "humanoid_v1", null, CharacterAppearance.default).getOrThrow() }
        character = PlayerCharacter(session.userId, "Ola", CharacterGender.Female, tag = made.tag, appearance = CharacterAppearance.default)
        compose.setContent {
            CharacterStudioScreen(
                session = session,
                character = character,
                progressRepository = container.progressRepository,
                characterStore = container.characterStore,
                travelMode = TravelMode.FOOT,
                onTravelModeChange = { container.userSettingsStore.setTravelMode(it) },
                onBack = { backs++ },
                onCharacterUpdated = { updated = it },
            )
        }
        // Lets the composition settle so the WebView is attached; the !! fails the test if none is
        // found.
        compose.waitForIdle()
        return compose.activity.window.decorView.webView()!!
    }

    /**
     * A main-frame GET with a gesture and no headers, so only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun theStudioPageLoadsFromTheConfiguredServerWithTheSessionHandedOver() {
        val web = openStudio()
        val loaded = Uri.parse(shadowOf(web).lastLoadedUrl)
        // Compares the URL with its query removed, then checks the two query parameters on their
        // own.
        assertEquals(server.root + "character", loaded.buildUpon().clearQuery().build().toString())
        assertEquals("1", loaded.getQueryParameter("embed"))
        assertEquals("FOOT", loaded.getQueryParameter("travel"))

        // The page start seeds the page's storage with the session (this WebView has no
        // document-start scripts).
        val client = shadowOf(web).webViewClient
        // Called by hand, since the shadow WebView does not fire page callbacks itself.
        client.onPageStarted(web, loaded.toString(), null)
        val script = shadowOf(web).lastEvaluatedJavascript
        // JSONObject.quote gives the token as an escaped, quoted string, matching how the script
        // is expected to embed it.
        assertTrue(script.contains("localStorage.setItem(\"valrodex_access_token\", ${JSONObject.quote(session.accessToken)})"))
        assertTrue(script.contains("localStorage.setItem(\"valrodex_refresh_token\", ${JSONObject.quote(session.refreshToken)})"))
        assertTrue(script.contains(session.userId))

        // Pages of the studio's own site stay in the view; other sites go to another app.
        assertFalse(client.shouldOverrideUrlLoading(web, request(server.root + "character?embed=1")))
        // true means the app took the link itself; the started intent carries the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/character")))
        assertEquals("https://elsewhere.example/character", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun theDoneLinkPublishesTheTravelModeAndSavesTheStudioState() {
        val web = openStudio()
        val client = shadowOf(web).webViewClient
        // The custom-scheme done link carries mode=bike, which must reach the settings store as
        // BIKE.
        assertTrue(client.shouldOverrideUrlLoading(web, request("valrodex://char/done?mode=bike")))
        assertEquals(TravelMode.BIKE, container.userSettingsStore.settings.value.travelMode)

        // The app reads the page's state; a one-letter name is refused and nothing is saved.
        val state = JSONObject()
            .put("ok", true).put("displayName", "O").put("tag", character.tag).put("gender", "Male")
            .put("avatarId", "humanoid_v1").put("travelMode", "BIKE")
            .put("appearance", JSONObject().put("skin", "#8D5524").put("hair", "#B71C1C").put("hat", "hat_beanie"))
        // Answers the script the app evaluated, the way the page returns its state.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(state.toString())
        waitFor { compose.onAllNodesWithText("The name must have 2 to 24 characters.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, backs)

        // Done asks the page again; this time the callback gets the same state with a valid name.
        compose.onNodeWithText("Done").performClick()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(state.put("displayName", "Olek").toString())
        // A successful save ends by calling onBack.
        waitFor { backs == 1 }

        val account = server.state.accounts.getValue(session.userId)
        assertEquals("Olek", account.displayName)
        assertEquals("Male", account.gender)
        assertEquals("#8D5524", account.appearance["skin"]!!.jsonPrimitive.content)
        val stored = container.characterStore.loadForUser(session.userId)!!
        assertEquals("Olek", stored.name)
        assertEquals(CharacterGender.Male, stored.gender)
        assertEquals("hat_beanie", stored.appearance.hat)
        // The state sent back carries the character's own tag, so the saved tag stays unchanged.
        assertEquals(character.tag, stored.tag)
        // onCharacterUpdated receives the same character that was written to the store.
        assertEquals(stored, updated)
    }
}
