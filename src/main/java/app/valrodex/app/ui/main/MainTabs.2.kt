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
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.integrity.IntegrityController
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.IntegrityApiFactory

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
    val tabsNav = rememberNavController()
    val backStack = tabsNav.currentBackStackEntryAsState().value
    val currentRoute = backStack?.destination?.route
    val context = LocalContext.current
    // Built from the application context, so the controller does not hold the activity. It is
    // rebuilt only when the composition's context changes.
    val integrityController = remember(context) {
        IntegrityController(
            context = context.applicationContext,
            api = IntegrityApiFactory.create(container.tokenStore),
        )
    }
    val integrityState by integrityController.status.collectAsStateWithLifecycle()
    // Location updates start only after onStart, and are cancelled before onStop on dispose, so
    // onFix never runs on a stopped controller. The effect reruns only when the remembered
    // controller changes.
    DisposableEffect(integrityController) {
        integrityController.onStart()
        val cancelUpdates = container.locationProvider.startUpdates { location ->
            integrityController.onFix(location)
        }
        onDispose {
            cancelUpdates()
            integrityController.onStop()
        }
    }
    // Checked against the clock only when this function recomposes. A lock that starts later shows
    // only after a recomposition, such as a new integrity status.
    val nowLocked = integrityState.lockedAt(System.currentTimeMillis())
    val nt = rememberNotificationTexts()
    val readNtfIds by container.notificationStore.readIds.collectAsStateWithLifecycle()
    val persistedNtf by container.notificationStore.entries.collectAsStateWithLifecycle()
    // Live notifications are stamped with the time of the last change to integrityState or nt, not
    // the current frame time.
    val live = remember(integrityState, nt) {
        AccountNotifications.build(integrityState, nt, System.currentTimeMillis())
    }
    // Объединяем сохранённые уведомления с живыми и пересохраняем.
    val ntf = remember(persistedNtf, live, nt) {
        val restored = AccountNotifications.restore(persistedNtf, nt)
        AccountNotifications.merge(restored, live)
    }
    // Writes the merged list back to the store. Keyed on ntf, so it runs again only when the
    // merged result differs by equality from the previous one.
    LaunchedEffect(ntf) {
        container.notificationStore.rememberEntries(AccountNotifications.encodeAll(ntf))
    }
    val crashReports by container.crashReportRepository.reports.collectAsStateWithLifecycle()
    // Tab routes must match the NavHost routes below and the keys in currentTabRoute. Otherwise
    // the selected tab and navigation disagree.
    val tabs = listOf(
        BottomNavTab("main/map", stringResource(R.string.tab_map), Icons.Filled.Map),
        BottomNavTab("main/routes", stringResource(R.string.tab_routes), Icons.Filled.Route),
        BottomNavTab("main/coop", stringResource(CoopTexts.TAB_LABEL), Icons.Filled.Groups),
        BottomNavTab("main/account", stringResource(R.string.tab_account), Icons.Filled.Person),
    )
    // The bar is hidden while locked and on the character screen. That route must match the
    // composable registered below.
    val hideBottomBar = currentRoute == "main/account/character" || nowLocked
    Scaffold(
        bottomBar = {
            if (!hideBottomBar) {
                BottomNavBar.Bar(
                    items = tabs,
                    selectedRoute = currentTabRoute(currentRoute),
                    onSelect = { tabsNav.goTab(it) },
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        if (nowLocked) {
            IntegrityLockScreen(
                status = integrityState,
                onVerify = { integrityController.refreshFromServer(0L) },
                onRetry = { integrityController.refreshFromServer(0L) },
                needsActivityPermission = {
                    integrityController.needsActivityPermission()
                },
                modifier = Modifier.padding(innerPadding),
            )
            // The NavHost is left out while locked. tabsNav is remembered outside the Scaffold, so
            // the tab back stack survives and is shown again after unlock.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavHost(
                navController = tabsNav,
                startDestination = "main/map",
                modifier = Modifier.weight(1f),
            ) {
                composable("main/map") {
                    mapTab(
                        container = container,
                        session = session,
                        character = character,
                        pendingOpenRouteId = pendingOpenRouteId,
                        onPendingOpenRouteConsumed = onPendingOpenRouteConsumed,
                        pendingFocusBotCode = pendingFocusBotCode,
                        onPendingFocusBotConsumed = onPendingFocusBotConsumed,
                        pendingFocusPointId = pendingFocusPointId,
                        onPendingFocusPointConsumed = onPendingFocusPointConsumed,
                    )
                }
                composable("main/routes") {
                    routesTab(
                        container = container,
                        tabsNav = tabsNav,
                        onRequestOpenRoute = onRequestOpenRoute,
                        onLogout = onLogout,
                    )
                }
                composable("main/coop") {
                    coopTab(
                        container = container,
                        session = session,
                        tabsNav = tabsNav,
                    )
                }
                // The nested graph's route "main/account" is what the account tab navigates to.
                // Entering it opens the hub as its start destination.
                navigation(startDestination = "main/account/hub", route = "main/account") {
                    composable("main/account/hub") {
                        accountHub(
                            container = container,
                            ntf = ntf,
                            session = session,
                            character = character,
                            integrityController = integrityController,
                            tabsNav = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onOpenGuestUpgrade = onOpenGuestUpgrade,
                            integrityState = integrityState,
                            readNtfIds = readNtfIds,
                            crashReports = crashReports,
                        )
                    }
                    composable("main/account/distance") {
                        accountDistance(tabsNav = tabsNav)
                    }
                    composable("main/account/badges") {
                        accountBadges(container = container, tabsNav = tabsNav)
                    }
                    composable("main/account/notifications") {
                        accountNotifications(
                            ntf = ntf,
                            container = container,
                            tabsNav = tabsNav,
                            readNtfIds = readNtfIds,
                        )
                    }
                    composable("main/account/journal") {
                        accountJournal(
                            container = container,
                            tabsNav = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        )
                    }
                    composable("main/account/crash-reports") {
                        accountCrashReports(
                            container = container,
                            tabsNav = tabsNav,
                            crashReports = crashReports,
                        )
                    }
                    composable("main/account/backpack") {
                        accountBackpack(
                            container = container,
                            tabsNav = tabsNav,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        )
                    }
                    composable("main/account/routes") {
                        accountRoutes(
                            tabsNav = tabsNav,
                            container = container,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        )
                    }
                    composable("main/account/finds") {
                        accountFinds(
                            tabsNav = tabsNav,
                            container = container,
                            onRequestOpenRoute = onRequestOpenRoute,
                            onRequestFocusFind = onRequestFocusFind,
                        )
                    }
                    composable("main/account/character") {
                        accountCharacter(
                            container = container,
                            session = session,
                            character = character,
                            tabsNav = tabsNav,
                            onCharacterUpdated = onCharacterUpdated,
                        )
                    }
                    composable("main/account/settings") {
                        accountSettings(
                            session = session,
                            container = container,
                            tabsNav = tabsNav,
                            onLogout = onLogout,
                            onOpenGuestUpgrade = onOpenGuestUpgrade,
                        )
                    }
                    composable("main/account/packs") {
                        accountPacks(
                            container = container,
                            tabsNav = tabsNav,
                        )
                    }
                    composable("main/account/bots") {
                        accountBots(
                            container = container,
                            tabsNav = tabsNav,
                            onRequestFocusBot = onRequestFocusBot,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pops to the graph's start destination ("main/map") and saves the popped stack, then restores the
 * target tab's saved stack. For example, leaving main/account/badges for routes and then picking
 * account again returns to badges, not the hub. launchSingleTop keeps a repeated tap from stacking
 * a second copy.
 */
private fun NavHostController.goTab(tab: String) {
    navigate(tab) {
        popUpTo(graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

private fun NavHostController.openRouteOnMap(
    requestOpenRoute: (String) -> Unit,
    routeId: String,
) {
    // The pending route is handed over before switching tabs, so the map tab already sees it when
    // it composes.
    requestOpenRoute(routeId)
    goTab("main/map")
}

private fun NavHostController.openBotOnMap(
    requestFocusBot: (String) -> Unit,
    code: String,
) {
    // Same ordering as openRouteOnMap: the bot code is set before the map tab is shown.
    requestFocusBot(code)
    goTab("main/map")
}

private fun NavHostController.showOnMap(
    requestFocus: (String) -> Unit,
    requestOpenRoute: (String) -> Unit,
    target: EntryTarget,
) {
    // A point target only asks for focus. A route target goes through openRouteOnMap. Both end on
    // the map tab.
    when (target) {
        is EntryTarget.Point -> {
            requestFocus(target.pointId)
            goTab("main/map")
        }
        is EntryTarget.Route -> openRouteOnMap(requestOpenRoute, target.routeId)
    }
}

/**
 * Maps any route, nested account screens included, to the tab that owns it. For example,
 * "main/account/character" becomes "main/account". Null, such as before the first back stack entry
 * exists, or an unknown route falls back to the map tab.
 */
private fun currentTabRoute(route: String?): String = when {
    route == "main/map" -> "main/map"
    route == "main/routes" -> "main/routes"
    route == "main/coop" -> "main/coop"
    route?.startsWith("main/account") == true -> "main/account"
    else -> "main/map"
}
