/*
 * Renders AccountScreen against a GameServer, using the signed-in session from the container. Each
 * navigation callback appends a string to opened. The tests check the hub's stats, the
 * offline-sync banner, the integrity notice and resuming a route. showHub reads the current
 * session, so every test signs in or registers before calling it. container is a var because the
 * offline test rebuilds it on a network that can be switched off.
 */
package app.valrodex.app.ui.account

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.valrodex.app.ui.account.AccountTestHost.waitFor
import app.valrodex.app.ui.account.AccountTestHost.waitForText
import app.valrodex.core.integrity.IntegrityController
import app.valrodex.core.integrity.IntegrityStatus
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.IntegrityApiFactory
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

/** The account hub against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = AccountTestHost.rules(compose)

    private val server = GameServer().start()
    /**
     * The offline test replaces this with a container built on NetworkSwitch's API root.
     */
    private var container = AccountTestHost.container(server)
    /**
     * Names of the callbacks fired, in tap order; stat taps record their AccountStat name.
     */
    private val opened = mutableListOf<String>()

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    private fun showHub(
        integrity: @Composable () -> IntegrityStatus = { IntegrityStatus() },
        onRecheck: () -> Unit = {},
        isAdmin: Boolean = false,
        unread: Int = 0,
    ) {
        // Throws a NullPointerException if nobody has signed in yet.
        val session = container.tokenStore.session.value!!
        compose.setContent {
            AccountScreen(
                character = PlayerCharacter(session.userId, "Ola", CharacterGender.Other, tag = "OLA1"),
                progressRepository = container.progressRepository,
                integrity = integrity(),
                onIntegrityRecheck = onRecheck,
                onEditCharacter = { opened += "character" },
                onOpenSettings = { opened += "settings" },
                onOpenPacks = { opened += "packs" },
                onOpenBots = { opened += "bots" },
                onOpenActiveRoute = { opened += "route:$it" },
                onOpenStat = { opened += it.name },
                onOpenBadges = { opened += "badges" },
                onOpenJournal = { opened += "journal" },
                onOpenBackpack = { opened += "backpack" },
                unreadCount = unread,
                onOpenNotifications = { opened += "notifications" },
                isAdmin = isAdmin,
                crashReportCount = 0,
                onOpenCrashReports = { opened += "crashes" },
                badgesRepository = container.badgesRepository,
                isGuest = session.isGuest,
                onOpenGuestUpgrade = { opened += "upgrade" },
            )
        }
    }

    /**
     * Scrolls first, since parts of the hub can lie below the visible area.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun theHubShowsTheStatsAndOpensEachPart() {
        runBlocking {
            container.authRepository.login("admin@valrodex.test", "admin-pass-1").getOrThrow()
            AccountTestHost.playOldTownAndAFind(container)
        }
        // The unread value of 2 is what the content description checked below reports.
        showHub(isAdmin = true, unread = 2)
        compose.waitForText("Ola#OLA1")
        // One route and one find done; the badge chip counts what the server unlocked.
        compose.waitFor { compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 2 }
        // Matches the badge chip by its /15 suffix; the unlocked number in front of it comes from
        // the server.
        compose.waitForText("/15", substring = true)
        compose.onNodeWithContentDescription("2 unread notifications").assertExists()
        // Tapping in this order must append the callbacks in the same order; the three stat
        // entries record ROUTES-style enum names.
        listOf("Distance", "Routes", "Finds", "Badges", "Notifications", "Character", "Backpack", "Journal", "Settings", "City packs", "City characters")
            .forEach(::tap)
        assertEquals(
            listOf("DISTANCE", "ROUTES", "FINDS", "badges", "notifications", "character", "backpack", "journal", "settings", "packs", "bots"),
            opened,
        )
    }

    @Test
    fun progressQueuedOfflineIsSyncedFromTheBanner() {
        // Created with the network on. The container is rebuilt on the switch's API root so that
        // cut and restore affect its requests.
        val network = AccountTestHost.NetworkSwitch(server).apply { restore() }
        container = AccountTestHost.container(server, network.apiRoot)
        runBlocking {
            container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow()
            container.packsRepository.downloadLatest().getOrThrow()
            network.cut()
            // Without a network the start is queued against the downloaded pack.
            container.progressRepository.startRun("r-old-town", 52.2477, 21.0137).getOrThrow()
            // Both collects are queued; the server refuses the second (already collected) for good.
            repeat(2) { container.progressRepository.collectFind("f-fountain-park", 52.2545, 21.0112).getOrThrow() }
        }
        showHub()
        // Three items are pending: the queued start and both collects.
        compose.waitForText("Not synced yet: 3")
        network.restore()
        tap("Sync now")
        // The count reaches zero even though the server refuses the second collect, so a refused
        // item still leaves the queue.
        compose.waitFor { container.progressRepository.pendingCount.value == 0 }
        compose.waitFor { compose.onAllNodesWithText("Not synced yet", substring = true).fetchSemanticsNodes().isEmpty() }
        val account = server.state.accounts.getValue(container.tokenStore.session.value!!.userId)
        // The server keeps one run and one find; the duplicate collect adds nothing.
        assertEquals(listOf("r-old-town"), account.runs.map { it.routeId })
        assertEquals(setOf("f-fountain-park"), account.finds.keys)
        network.cut()
    }

    @Test
    fun theIntegrityNoticeIsCheckedAgainWithTheServer() {
        val session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        // Built on the container's token store and API root, so it reads this account's strikes
        // from the server.
        val controller = IntegrityController(AccountTestHost.app, IntegrityApiFactory.create(container.tokenStore, container.apiRoot))
        // The strikes are set directly in the server state and then fetched with
        // refreshFromServer.
        server.state.accounts.getValue(session.userId).integrity.strikes = 1
        controller.refreshFromServer(0L)
        compose.waitFor { controller.status.value.strikes == 1 }
        // integrity is a composable lambda, so the hub follows the controller's status flow; the
        // recheck fetches again.
        showHub(integrity = { controller.status.collectAsState().value }, onRecheck = { controller.refreshFromServer(0L) })
        compose.waitForText("You have 1 of 3 warnings", substring = true)

        server.state.accounts.getValue(session.userId).integrity.strikes = 0
        tap("Check again")
        // With strikes back at zero, the recheck removes the notice, seen here as its title
        // disappearing.
        compose.waitFor { compose.onAllNodesWithText("Warning about unusual activity").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theActiveRouteIsResumedOnTheMap() {
        runBlocking {
            container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow()
            val run = container.progressRepository.startRun("r-royal-route", 52.2432, 21.0151).getOrThrow()
            // The run is started and one stop completed, and the hub then offers to continue the
            // route.
            container.progressRepository.completeStop(run.id, "gps", 52.2432, 21.0151).getOrThrow()
        }
        showHub()
        compose.waitForText("Royal Route", substring = true)
        tap("Continue route")
        // The callback receives the route id, recorded as route:<id>.
        assertEquals(listOf("route:r-royal-route"), opened)
    }
}
