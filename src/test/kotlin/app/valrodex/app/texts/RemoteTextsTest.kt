/*
 * Checks that texts fetched from GameServer for the current language override resource strings
 * seen through a RemoteTextsContext, while the plain application context keeps the bundled texts.
 * Setup starts the server and points the API root at it through a system property. It then builds
 * the container and initialises AppPrefs and RemoteTexts. tearDown clears the property and stops
 * the server.
 */
package app.valrodex.app.texts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.R
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteTextsTest {
    private lateinit var server: GameServer
    private lateinit var container: AppContainer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        server = GameServer().start()
        // Set before the container is built, as containerFor does, so that the container's
        // repositories talk to this server.
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        container = AppContainer(app, CrashReportStore(app))
        AppPrefs.init(app)
        RemoteTexts.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun theServersTextsOfTheLanguageReplaceTheResourceTextsAndAreKeptOnAnUnchangedAnswer() = runBlocking {
        // The wrapping context exists before refresh runs, so the check shows that it picks up
        // texts loaded afterwards.
        val overlaid = RemoteTextsContext(app)
        RemoteTexts.refresh(app, container.textsRepository)
        assertEquals("Sign in to explore", overlaid.getString(R.string.login_subtitle_login))
        assertEquals("Sign in to continue exploring.", app.getString(R.string.login_subtitle_login))
        // common_back resolves to the same text through both contexts.
        assertEquals(app.getString(R.string.common_back), overlaid.getString(R.string.common_back))
        // The answer's ETag is stored per language, quotes included, as the texts version.
        assertEquals("\"texts-en-7-2\"", AppPrefs.textsVersion("en"))

        // The stored ETag makes the server answer 304: the cached texts stay.
        RemoteTexts.refresh(app, container.textsRepository)
        assertEquals("Sign in to explore", overlaid.getString(R.string.login_subtitle_login))
    }
}
