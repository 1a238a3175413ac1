/*
 * Drives the account sub-screens in Compose against a GameServer: the notification feed, journal,
 * backpack, per-day history, walked distance and crash reports. Each test creates an account
 * through the container's repositories and renders one screen with setContent. It then waits for
 * texts before asserting on the targets collected in shown or on the server's recorded state.
 * Screens are switched by changing mutable state inside a snapshot. tearDown clears the API root
 * property, the two static DistanceHud hooks and the server.
 */
package app.valrodex.app.ui.account

import android.app.Application
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.valrodex.app.ui.account.AccountTestHost.waitFor
import app.valrodex.app.ui.account.AccountTestHost.waitForText
import app.valrodex.app.ui.map.DistanceHud
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.crash.CrashReporter
import app.valrodex.core.integrity.IntegrityStatus
import app.valrodex.core.location.track.DistanceClient
import app.valrodex.core.location.track.DistanceReportQueue
import app.valrodex.core.location.track.TrackMode
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.notifications.NotificationStore
import app.valrodex.stub.server.GameServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account's sub-screens against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountFeedTest {
    private val compose = createComposeRule()
    /**
     * AccountTestHost.rules wraps the compose rule, so only the chain is registered with JUnit.
     */
    @get:Rule val rules = AccountTestHost.rules(compose)

    /**
     * Started during construction, and JUnit 4 builds a fresh instance for each test method, so
     * every test gets its own server.
     */
    private val server = GameServer().start()
    private val container = AccountTestHost.container(server)
    /**
     * Targets handed to the onShowOnMap callbacks, in call order.
     */
    private val shown = mutableListOf<EntryTarget>()
    /**
     * A failed history request yields an empty list instead of throwing.
     */
    private val loadHistory: suspend () -> List<app.valrodex.core.model.HistoryEventDto> =
        { container.progressRepository.history().getOrElse { emptyList() } }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        // These hooks are static and the distance test sets them, so they are reset to keep them
        // out of later tests.
        DistanceHud.refresh = null
        DistanceHud.summary = null
        server.stop()
    }

    private fun tap(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()

    /** Changes state the way the UI does, applied at once, so the screens recompose. */
    private fun setState(change: () -> Unit) = Snapshot.withMutableSnapshot(change)

    /**
     * Registers a new account and plays a route and a find; the later assertions expect route
     * r-old-town and find f-fountain-park.
     */
    private fun playing() = runBlocking {
        container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow()
        AccountTestHost.playOldTownAndAFind(container)
    }

    @Test
    fun integrityWarningsAreReadInTheFeedAndStayReadAfterARestart() {
        val store = container.notificationStore
        // Starts at -1, so the wait for 2 cannot pass before the composition has computed a count.
        var unread = -1
        var feedOpen by mutableStateOf(false)
        // What the tab host does: live warnings merged with the stored feed, written back.
        compose.setContent {
            val texts = rememberNotificationTexts()
            val readIds by store.readIds.collectAsState()
            val persisted by store.entries.collectAsState()
            // Two strikes yield the two live warnings behind the unread count of 2 awaited below
            // and the 1/3 and 2/3 bodies restored later.
            val live = remember(texts) { AccountNotifications.build(IntegrityStatus(strikes = 2), texts, 1_000L) }
            val items = remember(persisted, live) { AccountNotifications.merge(AccountNotifications.restore(persisted, texts), live) }
            // Writes the merged list back to the store, which is what lets the restarted store
            // below read the entries.
            LaunchedEffect(items) { store.rememberEntries(AccountNotifications.encodeAll(items)) }
            unread = AccountNotifications.unreadCount(items, readIds)
            if (feedOpen) NotificationsScreen(items, readIds, onMarkRead = store::markRead, onBack = {})
        }
        compose.waitFor { unread == 2 }
        assertEquals(2, AccountNotifications.badgeCount(unread))
        setState { feedOpen = true }
        compose.waitForText("You have 2 of 3 warnings", substring = true)
        // Showing the feed marks its items read through onMarkRead, which brings the unread count
        // to zero.
        compose.waitFor { unread == 0 }

        // A new NotificationStore over the same application acts as the restart: the entries and
        // the read ids must come back from storage.
        val restarted = NotificationStore(AccountTestHost.app)
        // A plain body format makes the restored bodies read as n/max.
        val texts = NotificationTexts("Warning") { n, max -> "$n/$max" }
        val restored = AccountNotifications.restore(restarted.entries.value, texts)
        assertEquals(listOf("1/3", "2/3"), restored.map { it.body }.sorted())
        // badgeCount gives 2 for two unread items and null here, which shows the read marks
        // survived the restart.
        assertNull(AccountNotifications.badgeCount(AccountNotifications.unreadCount(restored, restarted.readIds.value)))
    }

    @Test
    fun journalAndBackpackEntriesLeadToTheMap() {
        playing()
        var backpack by mutableStateOf(false)
        compose.setContent {
            // Both screens share one callback, so shown gathers the journal's targets first and
            // then the backpack's.
            if (backpack) BackpackScreen(loadHistory, onBack = {}, onShowOnMap = { shown += it })
            else JournalScreen(loadHistory, onBack = {}, onShowOnMap = { shown += it })
        }
        compose.waitForText("Today")
        tap("Completed a route")
        tap("Collected a find")
        compose.onNodeWithText("Fountain spirit · by location").assertExists()

        setState { backpack = true }
        // One item in a 16-slot backpack, from the single collected find.
        compose.waitForText("1 / 16 slots · 1 item")
        compose.onNodeWithContentDescription("Find").performClick()
        tap("Fountain spirit")
        // The journal taps give the route and the find; the backpack tap adds the same find again,
        // hence three entries.
        assertEquals(
            listOf(EntryTarget.Route("r-old-town"), EntryTarget.Point("f-fountain-park"), EntryTarget.Point("f-fountain-park")),
            shown,
        )
    }

    @Test
    fun routesAndFindsAreListedByDay() {
        playing()
        var stat by mutableStateOf(AccountStat.ROUTES)
        // Routes and finds are two destinations, each with its own screen.
        compose.setContent { key(stat) { HistoryScreen(stat, onBack = {}, loadHistory = loadHistory, onShowOnMap = { shown += it }) } }
        compose.waitForText("Today")
        tap("Old Town loop")
        setState { stat = AccountStat.FINDS }
        compose.waitForText("Fountain spirit")
        compose.onNodeWithText("Old Town loop").assertDoesNotExist()
        tap("Fountain spirit")
        assertEquals(listOf(EntryTarget.Route("r-old-town"), EntryTarget.Point("f-fountain-park")), shown)
    }

    @Test
    fun walkedDistanceIsShownForTodayTheWeekAndPerDay() {
        val session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        val client = DistanceClient({ container.tokenStore.peekAccessToken() }, container.apiRoot)
        // LocalDate.toString gives an ISO date such as 2024-05-01, taken in the Europe/Warsaw
        // zone.
        val today = LocalDate.now(ZoneId.of("Europe/Warsaw")).toString()
        runBlocking {
            client.postReport(DistanceReportQueue.Report("walk-1", today, 1000, TrackMode.FOOT))
            // One foot report and one bike report on the same day: 1000 m and 234 m.
            client.postReport(DistanceReportQueue.Report("ride-1", today, 234, TrackMode.BIKE))
        }
        // The map's view model hands its summary refresh to the HUD.
        DistanceHud.refresh = { client.summary()!!.also { DistanceHud.summary = it } }
        compose.setContent { DistanceStatsScreen(onBack = {}) }
        compose.waitForText("This week")
        // 1000 m is shown as 1.0 km, while 234 m stays in metres.
        compose.onNodeWithText("On foot 1.0 km · By bike 234 m").assertExists()
        // The account's walked map holds a single entry whose per-mode values sum to 1000 + 234 =
        // 1234.
        assertEquals(1234, server.state.accounts.getValue(session.userId).walked.values.single().values.sum())
    }

    @Test
    fun aCrashIsListedAndShownSentOnceUploaded() {
        runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is a no-op while CrashReporter installs, so the handler it finds is
        // not the runner's; the previous one is restored after the crash.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReporter(AccountTestHost.app, CrashReportStore(AccountTestHost.app)).install(AccountTestHost.app)
        // The crash is delivered by calling the installed handler directly on the current thread,
        // not by throwing.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Thread.setDefaultUncaughtExceptionHandler(previous)

        val reports = container.crashReportRepository
        // Loads the stored report into reports before the screen starts collecting it.
        reports.refresh()
        compose.setContent {
            val list by reports.reports.collectAsState()
            CrashReportsScreen(list, onBack = {})
        }
        compose.waitForText("Waiting to be sent")
        compose.onNodeWithText("IllegalStateException: boom", substring = true).assertExists()
        // Uploading turns the waiting entry into a sent one, and the server records exactly one
        // report.
        runBlocking { reports.uploadPending() }
        compose.waitForText("Sent")
        assertEquals(1, server.state.crashReports.size)
    }
}
