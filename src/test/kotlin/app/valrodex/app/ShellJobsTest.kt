/*
 * Runs the app end to end under Robolectric. MainActivity starts through a compose test rule,
 * while an in-process GameServer answers requests, and the API root system property points every
 * client at it. Tests seed server state under synchronized(server.state) and drive screens by
 * their visible text. They wait by idling the main looper until a condition holds, because server
 * answers resume there. Rule order matters: the dispatcher repair runs before the activity
 * launches. Links reach the running activity through deliver, which restores the launch intent so
 * the rule can still close it.
 */
package app.valrodex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import app.valrodex.app.notifications.TourLiveNotification
import app.valrodex.app.notifications.TourLiveService
import app.valrodex.app.notifications.TourNotifications
import app.valrodex.app.ui.map.NoPlayServicesLocation
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.Account
import app.valrodex.stub.server.GameServer
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's jobs, from MainActivity as Android starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [NoPlayServicesLocation::class])
class ShellJobsTest {
    /**
     * One server serves the whole class. It starts before any activity exists, so every client
     * built during the tests reads its root.
     */
    companion object {
        private lateinit var server: GameServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = GameServer().start()
            System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // Cleared so that later test classes in the same JVM fall back to the default root.
            System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
            server.stop()
        }
    }

    /**
     * Robolectric empties the main looper between tests, and with it a dispatch that compose's
     * process-wide main dispatcher had posted while an earlier test (of any class) still ran compose
     * work; the dispatcher would then wait for it forever and compose never gets idle. Before the
     * activity starts, the dispatch is posted again.
     */
    @get:Rule(order = 0)
    val composeDispatcher = object : ExternalResource() {
        override fun before() {
            // Reads private fields by reflection, so the field names must match the compose
            // version in use.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            synchronized(field("lock").get(main)!!) {
                // Clearing both flags under the dispatcher's own lock lets the next dispatch
                // schedule a fresh run instead of waiting on the one the looper lost.
                field("scheduledTrampolineDispatch").setBoolean(main, false)
                field("scheduledFrameDispatch").setBoolean(main, false)
            }
            main.dispatch(EmptyCoroutineContext, Runnable {})
            // Idles 100 ms of looper time, so the reposted dispatch and any frame it schedules run
            // before the activity starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Effects run on the main thread as on a device (the rule's default runs them unconfined). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private val container get() = (compose.activity.application as ValrodexApplication).container

    /** Runs the main looper (server answers resume there) until [done]. */
    private fun await(done: () -> Boolean) {
        // Idles the looper on each poll so posted work runs. The test fails if done() is still
        // false after 20 s.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            done()
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list for no match instead of failing, so this is a
     * plain boolean check.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitText(text: String) = await { shows(text) }

    /**
     * onLast picks the last match, for example a dialog button that shares its text with the
     * button that opened it, as in the Log out confirmation.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    /**
     * Locks server.state because the server handles requests on its own threads. The password
     * matches the one signIn types. With withCharacter false the account is created without a
     * character.
     */
    private fun account(email: String, withCharacter: Boolean = true): Account = synchronized(server.state) {
        server.state.newAccount(email, "walk-the-city", "user").apply {
            if (withCharacter) {
                displayName = "Ola"
                tag = "OLA1"
                gender = "Female"
            }
        }
    }

    /**
     * Waits for the login form first, since the activity may still be starting.
     */
    private fun signIn(email: String) {
        awaitText("Email")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("walk-the-city")
        tap("Sign in")
    }

    /**
     * The Account tab label appears only once the map shell is up, so it serves as the signal.
     */
    private fun awaitMap() = awaitText("Account")

    /**
     * A link opened while the app runs: the single-task activity gets it as a new intent and keeps
     * it (setIntent). The test rule finds its activity by the launch intent's action and data, so
     * that intent is put back once the link is handed over, else the rule could not close it.
     */
    private fun deliver(link: String) {
        val activity = compose.activity
        val launch = activity.intent
        // Copies the launch intent, keeping its component and extras, and swaps in the VIEW action
        // and the link.
        val intent = Intent(launch).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        activity.intent = launch
    }

    @Test
    fun startShowsLoginWithServerTextsThenASessionWithACharacterOpensTheMapAgainAfterARestart() {
        awaitText("Sign in to explore")
        account("ola@example.com")
        signIn("ola@example.com")
        awaitMap()

        // recreate destroys and rebuilds the activity. The second awaitMap shows that the session
        // comes back without signing in again.
        compose.activityRule.scenario.recreate()
        awaitMap()
        assertEquals("ola@example.com", container.authRepository.session.value?.email)
    }

    @Test
    fun registeringLeadsThroughWelcomeToTheCharacterCreator() {
        tap("Register")
        compose.onNodeWithText("Email").performTextInput("new@example.com")
        compose.onNodeWithText("Password").performTextInput("walk-the-city")
        compose.onNodeWithText("Repeat password").performTextInput("walk-the-city")
        tap("Create account")
        awaitText("Explore your city")
        // Skip passes the welcome screen. A fresh account has no character, so the creator
        // follows.
        tap("Skip")
        awaitText("New character: Name")
    }

    @Test
    fun aGuestIsAskedBeforeBackLeavesAndLeavingEndsTheGuestAccount() {
        tap("Continue as guest")
        awaitText("Explore your city")
        // The guest's id is kept to check afterwards that the server removed this very account.
        val guestId = container.authRepository.session.value!!.userId

        Espresso.pressBackUnconditionally()
        awaitText("Leave guest mode?")
        tap("Stay")
        // Stay keeps the session; the dialog disappearing is the check.
        await { !shows("Leave guest mode?") }

        Espresso.pressBackUnconditionally()
        awaitText("Leave guest mode?")
        tap("Leave")
        await { container.authRepository.session.value == null }
        // Leaving must delete the guest account on the server, not only end the session.
        assertNull(synchronized(server.state) { server.state.accounts[guestId] })
    }

    @Test
    fun aGuestCreatesAnAccountFromTheExitQuestionAndKeepsTheSameAccount() {
        tap("Continue as guest")
        awaitText("Explore your city")
        val guestId = container.authRepository.session.value!!.userId
        Espresso.pressBackUnconditionally()
        awaitText("Leave guest mode?")
        tap("Create an account")

        awaitText("Your character and progress move to the new account.")
        compose.onNodeWithText("Email").performTextInput("kept@example.com")
        compose.onNodeWithText("Password").performTextInput("walk-the-city")
        tap("Create account")
        awaitText("Your progress is now saved to kept@example.com.")
        // Upgrading from the exit question keeps the guest's userId and clears isGuest.
        assertEquals(guestId, container.authRepository.session.value?.userId)
        assertEquals(false, container.authRepository.session.value?.isGuest)
    }

    @Test
    fun aProviderSignInReturnsThroughTheAppLink() {
        awaitText("Continue with Google")
        tap("Continue with Google")
        // The tap opens the provider's start URL as an activity. The test plays the browser: it
        // requests that URL without following redirects and hands the Location header, the app's
        // return link, to deliver.
        val startUrl = shadowOf(compose.activity.application).nextStartedActivity.dataString!!
        val browser = URL(startUrl).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        deliver(browser.getHeaderField("Location"))
        awaitText("Explore your city")
        assertEquals("player@google.oauth.valrodex.local", container.authRepository.session.value?.email)
    }

    @Test
    fun logoutAsksFirstThenReturnsToLogin() {
        account("out@example.com")
        signIn("out@example.com")
        awaitMap()
        tap("Account")
        awaitText("Settings")
        tap("Settings")
        awaitText("Account and sign-in")
        tap("Account and sign-in")
        tap("Log out")
        awaitText("Log out?")
        tap("Cancel")
        await { !shows("Log out?") }
        // Opens the confirmation again. The second tap on "Log out" hits the dialog's button,
        // which is the last match.
        tap("Log out")
        awaitText("Log out?")
        tap("Log out")
        awaitText("Continue as guest")
        assertNull(container.authRepository.session.value)
    }

    @Test
    fun theBottomTabsSwitchTheMainScreens() {
        account("tabs@example.com")
        signIn("tabs@example.com")
        awaitMap()
        tap("Routes")
        // "Routes" is both the tab label and the screen's heading, so two nodes mean the screen is
        // shown.
        await { compose.onAllNodesWithText("Routes").fetchSemanticsNodes().size == 2 }
        tap("Coop")
        awaitText("Play together")
        tap("Account")
        awaitText("Settings")
        tap("Map")
        // "Settings" leaves the tree once the map replaces the account screen.
        await { !shows("Settings") }
    }

    @Test
    fun aLockedAccountSeesTheLockScreenUntilTheServerLiftsIt() {
        val locked = account("locked@example.com")
        synchronized(server.state) {
            // Seeds one strike and a lock five minutes ahead, under the server's lock.
            locked.integrity.strikes = 1
            locked.integrity.lockedUntil = Instant.now().plusSeconds(300)
        }
        signIn("locked@example.com")
        awaitText("Play paused")
        assertTrue(shows("Warnings: 1 of 3"))

        // Lifts the lock on the server only; "Check again" has to ask the server again to see it.
        synchronized(server.state) { locked.integrity.lockedUntil = null }
        tap("Check again")
        awaitMap()
        assertTrue(!shows("Play paused"))
    }

    @Test
    fun aMockFixAfterLocationIsAllowedOnTheMapPausesPlay() {
        account("mock@example.com")
        signIn("mock@example.com")
        // Waits for the first map hint; "Skip" dismisses it before the location request.
        awaitText("You are here")
        tap("Skip")
        tap("Allow location")
        // The user allows it in the system's dialog, which pauses and resumes the app.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Robolectric's LocationManager shadow passes the simulated fix to the listeners the app
        // registered once permission was granted.
        val gps = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.2480
                longitude = 21.0130
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                // The mock flag alone makes the fix mock-like; the app answers with the Play
                // paused screen.
                isMock = true
            },
        )
        awaitText("Play paused")
    }

    @Test
    fun aRouteLinkOpensTheRouteOnTheMap() {
        account("link@example.com")
        signIn("link@example.com")
        awaitMap()
        tap("Account")
        awaitText("Settings")
        // The link arrives while the Account screen is in front.
        deliver("https://routes.example/r/r-old-town")
        // The map tab comes forward with the route's panel.
        await { shows("Old Town loop") && !shows("Settings") }
    }

    @Test
    fun theLiveTourNotificationShowsProgressAndItsStopEndsTheTour() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        TourNotifications.startSession(compose.activity)
        // Robolectric only records the service start, so the test builds the service from that
        // recorded intent and runs its start command itself.
        val service = Robolectric.buildService(TourLiveService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)

        TourNotifications.showProgress(compose.activity, "Old Town", 1, 4, nearNextStop = false)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service's current foreground notification, shadowed to read its title and text.
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Old Town", shadowOf(shown).contentTitle)
        assertEquals("1 of 4 stops done", shadowOf(shown).contentText)

        // Sends the single action's PendingIntent. Robolectric records the resulting service
        // start, which the test feeds back to the service as start id 2.
        shown.actions.single().actionIntent.send()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val after = shadowOf(service.get()).lastForegroundNotification
        // After the stop, the service keeps a foreground notification with the generic title and
        // no actions.
        assertEquals("Valrodex is running", shadowOf(after).contentTitle)
        assertTrue(after.actions.isNullOrEmpty())
        service.destroy()
    }
}
