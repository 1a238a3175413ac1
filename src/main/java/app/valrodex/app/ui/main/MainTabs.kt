/*
 * Hosts the signed-in main area: a Scaffold with a four-tab bottom bar over one NavHost, where the
 * account tab is a nested graph of sub-screens. MainTabsScreen builds an integrity controller and
 * feeds it location fixes while it is composed. When the status reports a lock, the whole tab area
 * is replaced by a lock screen. It also merges saved and live account notifications and writes the
 * merged list back to the store. Requests to show a route, find or bot on the map are handed to
 * the caller, which passes them back as pending ids. The helpers below set such a request and then
 * switch to the map tab through goTab.
 */
package app.valrodex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController

import app.valrodex.app.R
import app.valrodex.app.ui.account.AccountNotifications
import app.valrodex.app.ui.account.EntryTarget
import app.valrodex.app.ui.account.rememberNotificationTexts
import app.valrodex.app.ui.coop.CoopTexts
import app.valrodex.app.ui.integrity.IntegrityLockScreen
import app.valrodex.app.ui.profile.ProfileScreen
import app.valrodex.app.ui.settings.PermissionLevel
import app.valrodex.app.ui.settings.PermissionRowId
import app.valrodex.app.ui.settings.rememberPermissionReport
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.integrity.IntegrityController
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.IntegrityApiFactory

/**
 * Navigation routes of the main section.
 */
object MainTabs {
    /**
     * The NavHost, tab list and helpers in this file use these same strings as literals, so a
     * constant and its matching literal must be changed together.
     */
    const val Graph = "main"
    const val Routes = "main/routes"
    const val Coop = "main/coop"
    /**
     * The hub is the start destination of the account graph, while the Account tab itself
     * navigates to AccountGraph.
     */
    const val Account = "main/account/hub"

    // Routes under the account graph.
    const val AccountGraph = "main/account"
    const val Character = "main/account/character"
    const val Profile = "main/account/profile"
    const val Settings = "main/account/settings"
    const val Backpack = "main/account/backpack"
    const val Journal = "main/account/journal"
    const val Notifications = "main/account/notifications"
    const val AccountDistance = "main/account/distance"
    const val AccountBadges = "main/account/badges"
    const val AccountRoutes = "main/account/routes"
    const val AccountFinds = "main/account/finds"
    const val CrashReports = "main/account/crash-reports"
    const val Bots = "main/account/bots"
    const val Packs = "main/account/packs"

    /**
     * This is also the NavHost start destination, so goTab pops back to it and currentTabRoute
     * falls back to it.
     */
    const val Map = "main/map"
}

/**
 * Each pending id comes with a consume callback, so the map can clear a request once it has acted
 * on it, and with a request callback that sets one from another screen.
 */
@Composable
fun MainTabsScreen(
    container: AppContainer,
    character: PlayerCharacter,
    session: SessionSnapshot,
    pendingOpenRouteId: String?,
    onPendingOpenRouteConsumed: () -> Unit,
    onRequestOpenRoute: (String) -> Unit,
    pendingFocusBotCode: String?,
    onRequestFocusBot: (String) -> Unit,
    onPendingFocusBotConsumed: () -> Unit,
    pendingFocusPointId: String?,
    onRequestFocusFind: (String) -> Unit,
    onPendingFocusPointConsumed: () -> Unit,
    onLogout: () -> Unit,
    onCharacterUpdated: (PlayerCharacter) -> Unit,
    onOpenGuestUpgrade: () -> Unit,
) {
    // This one controller owns the back stacks of all tabs and is passed to every destination, so
    // sub-screens navigate between tabs through goTab.
    val tabsNav = rememberNavController()
    val backStack = tabsNav.currentBackStackEntryAsState().value
    // This is null before the NavHost has set its graph; currentTabRoute then treats it as the map
    // tab.
    val currentRoute = backStack?.destination?.route
    val context = LocalContext.current
    // The controller is rebuilt only when the context changes, and it gets the application context
    // rather than the activity. A new controller reruns the location effect below and moves status
    // collection to its flow.
    val integrityController = remember(context) {
        IntegrityController(
            context = context.applicationContext,
            api = IntegrityApiFactory.create(container.tokenStore, container.apiRoot),
        )
    }
    // The State object itself is handed to the account hub, while the delegate on the next line
    // gives the plain value used here.
    val integrity = integrityController.status.collectAsStateWithLifecycle()
    val integrityState by integrity
    // Location updates start only after onStart, and are cancelled before onStop on dispose, so
    // onFix never runs on a stopped controller. The effect reruns when the remembered controller
    // changes, and once location is allowed (before, the provider registers nothing).
    val locationAllowed = rememberPermissionReport().row(PermissionRowId.LOCATION).level != PermissionLevel.MISSING
    DisposableEffect(integrityController, locationAllowed) {
        integrityController.onStart()
        val cancelUpdates = container.locationProvider.startUpdates { location ->
            integrityController.onFix(location)
        }
        StopUpdatesOnDispose(cancelUpdates, integrityController)
    }
    // The lock is checked against the wall clock of this composition, so it changes only when
    // something triggers a recomposition.
    val nowLocked = integrityState.lockedAt(System.currentTimeMillis())
    val nt = rememberNotificationTexts()
    val readNtfIds = container.notificationStore.readIds.collectAsStateWithLifecycle()
    val persistedNtf by container.notificationStore.entries.collectAsStateWithLifecycle()
    // Live notifications are rebuilt only when the integrity status or the texts change, and they
    // carry the time of that rebuild.
    val live = remember(integrityState, nt) {
        AccountNotifications.build(integrityState, nt, System.currentTimeMillis())
    }
    // Объединяем сохранённые уведомления с живыми и пересохраняем.
    val ntf = remember(persistedNtf, live, nt) {
        val restored = AccountNotifications.restore(persistedNtf, nt)
        // Restoring needs the current texts, so a change of texts rebuilds the merged list even
        // when nothing was saved or changed.
        AccountNotifications.merge(restored, live)
    }
    // The effect restarts only when the merged list is unequal to its previous key. A save that
    // reloads an identical list therefore does not start another save.
    LaunchedEffect(ntf) {
        container.notificationStore.rememberEntries(AccountNotifications.encodeAll(ntf))
    }
    val crashReports = container.crashReportRepository.reports.collectAsStateWithLifecycle()
    // The account tab uses the graph route "main/account" rather than the hub, which matches what
    // currentTabRoute returns for every account screen, so the tab stays highlighted on
    // sub-screens.
    val tabs = listOf(
        BottomNavTab("main/map", stringResource(R.string.tab_map), Icons.Filled.Map),
        BottomNavTab("main/routes", stringResource(R.string.tab_routes), Icons.Filled.Route),
        BottomNavTab("main/coop", stringResource(CoopTexts.TAB_LABEL), Icons.Filled.Groups),
        BottomNavTab("main/account", stringResource(R.string.tab_account), Icons.Filled.Person),
    )
    // A route to open that arrives while another tab is shown (a share link) brings the map tab
    // forward. Before the tab graph exists there is no current route and the map is the start.
    LaunchedEffect(pendingOpenRouteId) {
        // The destination is read from the controller when the effect runs, not from the captured
        // currentRoute. The effect is keyed only on the id, so the same id arriving twice in a row
        // does not switch tabs again.
        if (pendingOpenRouteId != null && currentTabRoute(tabsNav.currentDestination?.route) != "main/map") {
            goTab(tabsNav, "main/map")
        }
    }
    // The bar is hidden on the character editor and for as long as the lock screen is shown.
    val hideBottomBar = currentRoute == "main/account/character" || nowLocked
    Scaffold(
        bottomBar = {
            if (!hideBottomBar) {
                BottomNavBar.Bar(
                    items = tabs,
                    selectedRoute = currentTabRoute(currentRoute),
                    onSelect = { goTab(tabsNav, it) },
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        if (nowLocked) {
            // Verify and retry both call refreshFromServer with the same argument.
            IntegrityLockScreen(
                status = integrityState,
                onVerify = { integrityController.refreshFromServer(0L) },
                onRetry = { integrityController.refreshFromServer(0L) },
                needsActivityPermission = {
                    integrityController.needsActivityPermission()
                },
                modifier = Modifier.padding(innerPadding),
            )
            // Leaving here skips the NavHost, so no tab destination is composed while locked.
            // tabsNav is remembered outside the Scaffold, so it is not recreated when the lock
            // clears.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) lets the host fill the Column under the Scaffold padding.
            NavHost(
                navController = tabsNav,
                startDestination = "main/map",
                modifier = Modifier.weight(1f),
            ) {
                // Only the map destination receives the pending ids and their consume callbacks.
                // Each content factory returns a lambda that is invoked with the destination's
                // scope and back stack entry.
                composable("main/map") {
                    MapHomeContent(
                        container = container,
                        session = session,
                        character = character,
                        pendingOpenRouteId = pendingOpenRouteId,
                        onPendingOpenRouteConsumed = onPendingOpenRouteConsumed,
                        pendingFocusBotCode = pendingFocusBotCode,
                        onPendingFocusBotConsumed = onPendingFocusBotConsumed,
                        pendingFocusPointId = pendingFocusPointId,
                        onPendingFocusPointConsumed = onPendingFocusPointConsumed,
                        tabNavController = tabsNav,
                    ).invoke(this, it)
                }
                composable("main/routes") {
                    RoutesContent(
                        container = container,
                        tabNavController = tabsNav,
                        onRequestOpenRoute = onRequestOpenRoute,
                        onLogout = onLogout,
                    ).invoke(this, it)
                }
                composable("main/coop") {
                    CoopContent(
                        container = container,
                        session = session,
                        tabNavController = tabsNav,
                    ).invoke(this, it)
                }
                // Selecting the Account tab lands on the hub the first time; after that goTab
                // restores whichever account screen was open.
                navigation(startDestination = "main/account/hub", route = "main/account") {
                    composable("main/account/hub") {
                        // The hub gets the merged notifications, the integrity State and the read
                        // ids, so its badges follow the same data as the notifications screen.
                        MainTabsAccountRoute(
                            container = container,
                            appNotifications = ntf,
                            session = session,
                            character = character,
                            integrityController = integrityController,
                            tabNavController = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onOpenGuestUpgrade = onOpenGuestUpgrade,
                            integrity = integrity,
                            readNotificationIds = readNtfIds,
                            crashReports = crashReports,
                        ).invoke(this, it)
                    }
                    composable("main/account/distance") {
                        MainTabsDistanceStatsDestination(tabNavController = tabsNav).invoke(this, it)
                    }
                    composable("main/account/badges") {
                        MainTabsBadgesDestination(container = container, tabNavController = tabsNav).invoke(this, it)
                    }
                    // This screen shares ntf and readNtfIds with the hub, so both show the same
                    // list and read marks.
                    composable("main/account/notifications") {
                        MainTabsNotificationsDestination(
                            appNotifications = ntf,
                            container = container,
                            tabNavController = tabsNav,
                            readNotificationIds = readNtfIds,
                        ).invoke(this, it)
                    }
                    composable("main/account/journal") {
                        MainTabsJournalDestination(
                            container = container,
                            tabNavController = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        ).invoke(this, it)
                    }
                    // The crash report State is collected once above and shared with the hub.
                    composable("main/account/crash-reports") {
                        CrashReportsRoute(
                            container = container,
                            tabNavController = tabsNav,
                            crashReports = crashReports,
                        ).invoke(this, it)
                    }
                    composable("main/account/backpack") {
                        BackpackRoute(
                            container = container,
                            tabNavController = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        ).invoke(this, it)
                    }
                    composable("main/account/routes") {
                        HistoryRoute(
                            tabNavController = tabsNav,
                            container = container,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        ).invoke(this, it)
                    }
                    // The finds screen gets the same four inputs as the routes history.
                    composable("main/account/finds") {
                        MainTabsHistoryContent(
                            tabNavController = tabsNav,
                            container = container,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        )
                    }
                    // Opening this route hides the bottom bar.
                    composable("main/account/character") {
                        MainTabsCharacterRoute(
                            container = container,
                            session = session,
                            character = character,
                            tabNavController = tabsNav,
                            onCharacterUpdated = onCharacterUpdated,
                        ).invoke(this, it)
                    }
                    // Back pops only this screen. Editing pushes the character editor on top
                    // inside the account graph.
                    composable("main/account/profile") {
                        ProfileScreen(
                            character = character,
                            progressRepository = container.progressRepository,
                            onBack = { tabsNav.popBackStack() },
                            onEditCharacter = { tabsNav.navigate("main/account/character") },
                            onOpenActiveRoute = OpenRouteFunction(onRequestOpenRoute, tabsNav),
                        )
                    }
                    composable("main/account/settings") {
                        MainTabsSettingsRoute(
                            session = session,
                            container = container,
                            tabNavController = tabsNav,
                            onLogout = onLogout,
                            onOpenGuestUpgrade = onOpenGuestUpgrade,
                        ).invoke(this, it)
                    }
                    composable("main/account/packs") {
                        MainTabsPacksRoute(
                            container = container,
                            tabNavController = tabsNav,
                        ).invoke(this, it)
                    }
                    // This is the only destination that receives onRequestFocusBot.
                    composable("main/account/bots") {
                        MainTabsBotsDestination(
                            container = container,
                            tabNavController = tabsNav,
                            onRequestFocusBot = onRequestFocusBot,
                        ).invoke(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Pops back to the graph's start destination (the map) while saving the popped stack, and restores
 * any stack saved earlier for the target tab. launchSingleTop keeps a repeated selection from
 * pushing a duplicate. For example, selecting Routes from account/badges saves hub and badges, and
 * selecting Account later brings badges back.
 */
internal fun goTab(tabNavController: NavHostController, tab: String) {
    tabNavController.navigate(tab) {
        popUpTo(tabNavController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * The pending request is set first, then the map tab is shown. Because goTab runs before the next
 * recomposition, the pending-route effect in MainTabsScreen finds the map already current and does
 * not switch again.
 */
internal fun openRouteOnMap(
    requestOpenRoute: (String) -> Unit,
    tabNavController: NavHostController,
    routeId: String,
) {
    requestOpenRoute(routeId)
    goTab(tabNavController, "main/map")
}

/**
 * No effect in MainTabsScreen reacts to a pending bot, so this goTab is what brings the map
 * forward for a bot request.
 */
internal fun openBotOnMap(
    requestFocusBot: (String) -> Unit,
    tabNavController: NavHostController,
    code: String,
) {
    requestFocusBot(code)
    goTab(tabNavController, "main/map")
}

/**
 * A point target focuses the find and a route target opens the route, and both end on the map tab.
 */
internal fun showOnMap(
    onRequestFocusFind: (String) -> Unit,
    onRequestOpenRoute: (String) -> Unit,
    tabNavController: NavHostController,
    target: EntryTarget,
) {
    when (target) {
        is EntryTarget.Point -> {
            onRequestFocusFind(target.pointId)
            goTab(tabNavController, "main/map")
        }
        is EntryTarget.Route -> openRouteOnMap(onRequestOpenRoute, tabNavController, target.routeId)
    }
}

/**
 * Maps any destination to the tab that should be selected. For example, "main/account/badges" maps
 * to "main/account". A null or unknown route maps to the map tab.
 */
private fun currentTabRoute(route: String?): String = when {
    route == "main/map" -> "main/map"
    route == "main/routes" -> "main/routes"
    route == "main/coop" -> "main/coop"
    route?.startsWith("main/account") == true -> "main/account"
    else -> "main/map"
}
