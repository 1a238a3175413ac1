/*
 * Runs the app's repositories from AppContainer against a GameServer started fresh for each test.
 * The tests check both what the app returns and what the server's state holds afterwards. setUp
 * starts the server and points the API-root property at it before the container is built. tearDown
 * clears the property and stops the server.
 */
package app.valrodex.stub

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own repositories against the server stand-in: sign-in, token refresh, run progress, packs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerRoundTripTest {
    private lateinit var server: GameServer
    private lateinit var container: AppContainer
    /**
     * These are getters because container is lateinit and only set in setUp; a plain initializer
     * would read it at construction and throw.
     */
    private val tokens get() = container.tokenStore
    private val auth get() = container.authRepository
    private val progress get() = container.progressRepository

    @Before
    fun setUp() {
        server = GameServer().start()
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        val app = ApplicationProvider.getApplicationContext<Application>()
        container = AppContainer(app, CrashReportStore(app))
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun registerThenLogInAndTheServerErrorsComeBackAsTheAppsCodes() = runBlocking {
        val registered = auth.register("ola@example.com", "walk-the-city").getOrThrow()
        assertEquals("user", registered.role)
        // A second registration with the same email fails with the app's email_taken code, read
        // from the ApiException.
        assertEquals("email_taken", (auth.register("ola@example.com", "another-one").exceptionOrNull() as ApiException).code)
        assertEquals("invalid_credentials", (auth.login("ola@example.com", "wrong-pass").exceptionOrNull() as ApiException).code)

        auth.logout()
        // The email carries surrounding spaces yet signs in to the same account, and the returned
        // session is the one now held by the token store.
        val session = auth.login(" ola@example.com ", "walk-the-city").getOrThrow()
        assertEquals(registered.userId, session.userId)
        assertEquals(session, tokens.session.value)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() = runBlocking {
        auth.register("jan@example.com", "walk-the-city").getOrThrow()
        val before = tokens.peekAccessToken()
        // After expiry the profile call still succeeds, and the stored access token is a new one.
        server.expireAccessTokens()

        progress.getProfile().getOrThrow()
        assertNotEquals(before, tokens.peekAccessToken())

        server.expireAccessTokens()
        // With refresh tokens cleared too, the call fails with 401 and the stored session becomes
        // null.
        server.state.refreshTokens.clear()
        val failure = progress.getProfile().exceptionOrNull() as ApiException
        assertEquals(401, failure.httpStatus)
        assertNull(tokens.session.value)
    }

    @Test
    fun aStartedRunAdvancesOnTheServerAndItsStatsComeBack() = runBlocking {
        val session = auth.register("eva@example.com", "walk-the-city").getOrThrow()
        val run = progress.startRun("r-old-town", 52.2477, 21.0137).getOrThrow()

        // The first gps completion, about 11 m north of the start (0.0001° × 111,195 m), moves the
        // run to position 2 without finishing it.
        val (afterFirst, finished) = progress.completeStop(run.id, "gps", 52.2478, 21.0137).getOrThrow()
        assertEquals(2, afterFirst.currentStopPosition)
        assertTrue(!finished)
        // A wrong puzzle answer is a 400; the accepted answer below carries surrounding spaces and
        // a capital letter.
        val wrong = progress.completeStop(run.id, "puzzle", null, null, "shield").exceptionOrNull() as ApiException
        assertEquals(400, wrong.httpStatus)
        progress.completeStop(run.id, "puzzle", null, null, " Sword ").getOrThrow()
        // The last gps completion finishes the run, which the server then records as completed and
        // counts in the stats.
        val (_, done) = progress.completeStop(run.id, "gps", 52.2512, 21.0089).getOrThrow()
        assertTrue(done)

        val serverRun = server.state.accounts.getValue(session.userId).runs.single()
        assertEquals("completed", serverRun.status)
        val stats = progress.refreshStats().getOrThrow()
        assertEquals(1, stats.routesCompleted)
        assertNull(stats.activeRun)
        // The distance total comes back above 500 m for this run.
        assertTrue(stats.totalDistanceMeters > 500)
    }

    @Test
    fun aDownloadedPackChecksPuzzleAnswersBeforeAFindIsCollected() = runBlocking {
        auth.register("kuba@example.com", "walk-the-city").getOrThrow()
        val pack = container.packsRepository.downloadLatest().getOrThrow()
        // The version installed for "warsaw" matches the downloaded pack's version.
        assertEquals(pack.version, container.packsRepository.installedVersion("warsaw"))

        // A wrong answer returns puzzle_wrong; only after the accepted answer is the owl the
        // single collected find.
        val wrong = progress.collectFind("f-boulevard-owl", 52.2437, 21.0268, "puzzle", "vistula").exceptionOrNull()
        assertEquals("puzzle_wrong", (wrong as ApiException).code)
        progress.collectFind("f-boulevard-owl", 52.2437, 21.0268, "puzzle", "Wisla").getOrThrow()
        assertEquals(setOf("f-boulevard-owl"), progress.collectedFindIds)
    }
}
