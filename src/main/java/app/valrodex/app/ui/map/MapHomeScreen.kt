/*
 * Builds the map tab from MapHomeViewModel state plus remembered local state that the overlays
 * share. The map view, bot labels, top chrome, sheets, NPC card, dialogs, tour, startup gate and
 * camera handover are stacked in one Box, with later children drawn on top. Two endless effects
 * keep the bots current: one polls bots and their routes into an NpcWalkDirector, and the other
 * places bot labels from the live camera. A SideEffect copies view-model values into the
 * MapPuckSession after each composition. Each handed-over id is acted on, then reported back
 * through its consumed callback.
 */
package app.valrodex.app.ui.map

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.app.ui.arcam.ArCamFix
import app.valrodex.app.ui.arcam.ArCamHandoverHost
import app.valrodex.app.ui.arcam.PossessionFlight
import app.valrodex.app.ui.arcam.arCamGpsChip
import app.valrodex.app.ui.arcam.arCamRouteDataHint
import app.valrodex.app.ui.arcam.buildArCamTargets
import app.valrodex.app.ui.map.arcore.ArMapEntry
import app.valrodex.app.ui.map.arcore.PossessionPlan
import app.valrodex.app.ui.map.npc.NPC_LABEL_REFRESH_MS
import app.valrodex.app.ui.map.npc.NPC_POLL_INTERVAL_MS
import app.valrodex.app.ui.map.npc.NpcBotCard
import app.valrodex.app.ui.map.npc.NpcLabelInput
import app.valrodex.app.ui.map.npc.NpcLabelsOverlay
import app.valrodex.app.ui.map.npc.NpcLabelsState
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.npc.npcCanGift
import app.valrodex.app.ui.map.npc.npcLabelPlan
import app.valrodex.app.ui.map.npc.npcRouteSummary
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.app.ui.settings.rememberPermissionReport
import app.valrodex.app.ui.startup.StartupGate
import app.valrodex.ar.createDefaultArExperience
import app.valrodex.ar.ui.IconTileStyle
import app.valrodex.ar.ui.isDarkIconTileTheme
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.supportsAr
import app.valrodex.core.model.unlockRules
import app.valrodex.core.settings.UserSettingsStore
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launcher asks for both permissions; fine or coarse alone counts as granted, both here and in
 * the launcher's result.
 */
private val LOCATION_PERMISSIONS = listOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * The map tab: the map with the player's puck, the finds, route starts and bots, and over it the
 * route panel, the point sheet, the character sheet, the NPC card, the GPS overlay, the first-run map
 * tour and the startup overlay. Routes, bots and finds handed over from elsewhere open here once.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MapHomeScreen(
    viewModel: MapHomeViewModel,
    settingsStore: UserSettingsStore,
    characterAppearance: CharacterAppearance,
    pendingOpenRouteId: String?,
    onPendingOpenRouteConsumed: () -> Unit,
    pendingFocusBotCode: String?,
    onPendingFocusBotConsumed: () -> Unit,
    pendingFocusPointId: String?,
    onPendingFocusPointConsumed: () -> Unit,
    character: PlayerCharacter? = null,
    onEditCharacter: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Settings are collected as State and read once here, so a change recomposes the whole screen.
    // The State itself is also passed on to the content and the navigation button.
    val settingsState = settingsStore.settings.collectAsState()
    val settings = settingsState.value
    val stats by viewModel.stats.collectAsState()
    // Seeded before the map reads the first-person flag.
    remember { FpsPreferences.init(context) }
    DistanceSensorBridge()

    // Keyed on the id: a null id does nothing, and a new id acts once before the consumed callback
    // runs.
    LaunchedEffect(pendingOpenRouteId) {
        val id = pendingOpenRouteId ?: return@LaunchedEffect
        viewModel.openRoute(id)
        onPendingOpenRouteConsumed()
    }
    LaunchedEffect(pendingFocusBotCode) {
        val code = pendingFocusBotCode ?: return@LaunchedEffect
        viewModel.focusBot(code)
        onPendingFocusBotConsumed()
    }
    LaunchedEffect(pendingFocusPointId) {
        val id = pendingFocusPointId ?: return@LaunchedEffect
        viewModel.focusFind(id)
        onPendingFocusPointConsumed()
    }

    // Used only to read current grants; the separate launcher below does the asking, so the view
    // model hears the result.
    val locationPermissions = rememberMultiplePermissionsState(LOCATION_PERMISSIONS)
    val gpsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> viewModel.onGpsPermissionResult(result.values.any { it }) }
    val requestLocation: () -> Unit = { gpsPermissionLauncher.launch(LOCATION_PERMISSIONS.toTypedArray()) }
    val permissionReport = rememberPermissionReport()
    // Location counts as granted when either permission is held. This enables the map's location
    // layer and is passed, with requestLocation, to the lead and tour actions.
    val locationGranted = locationPermissions.permissions.any { it.status.isGranted }

    // System back goes to the view model only while canHandleBack is true; otherwise back passes
    // to the next handler.
    BackHandler(enabled = viewModel.canHandleBack) { viewModel.onBack() }

    // The puck pipeline reads the view model's camera wishes and the player's look from here.
    val session = remember { MapPuckSession() }
    // A tap on the player's own puck opens the sheet of their character.
    var characterSheet by remember { mutableStateOf(false) }
    // Runs after each successful composition, so the session sees the latest follow flag, recenter
    // token, callbacks, appearance and travel mode without observers of its own.
    SideEffect {
        session.followUser = viewModel.followUser
        session.recenterToken = viewModel.recenterToken
        session.onUserMoved = viewModel::onUserMovedMap
        session.onMapClick = viewModel::onMapBackgroundClick
        session.onOwnPuckClick = { characterSheet = true }
        session.appearance = characterAppearance
        session.travelMode = settings.travelMode
    }

    // Bot state shared by the map, the label overlay and the NPC card. The director holds poses
    // and routes, the selected bot and gift message drive the card, and the label loop reads the
    // MapView reference and skips while it is null.
    val npcWalk = remember { NpcWalkDirector() }
    val npcBots = remember { mutableStateOf<List<NpcBotDto>>(emptyList()) }
    val npcSelected = remember { mutableStateOf<NpcBotDto?>(null) }
    val npcMessage = remember { mutableStateOf<String?>(null) }
    val npcMapView = remember { mutableStateOf<MapView?>(null) }
    val npcLabels = remember { NpcLabelsState() }
    // Read for the AR start point and the NPC distance; while null, both fall back to other
    // values.
    val arCamFix = remember { mutableStateOf<ArCamFix?>(null) }
    // The camera on a find: ARCore's markers screen, or the 2D camera where there is no ARCore.
    var arCamOpen by remember { mutableStateOf(false) }
    // Launch time of the ARCore activity on the elapsed-realtime clock, used to tell a failed
    // start from a normal exit.
    var arLaunchedAtMs by remember { mutableLongStateOf(0L) }
    // A camera collect first selects the find if it is not already selected, because
    // collectSelectedFind acts on the selection. AR-capable finds are tagged ar and others gps,
    // and an unknown id does nothing.
    val collectByCamera: (String) -> Unit = { id ->
        viewModel.collectibles.firstOrNull { it.id == id }?.let { point ->
            if (viewModel.selectedPoint?.id != id) viewModel.onCollectibleClick(point)
            viewModel.collectSelectedFind(if (point.supportsAr()) "ar" else "gps")
        }
    }
    // With no AR result, a failed start is reported, judged from the result code and the time
    // since launch; anything else is ignored. A result saves the AR screen's four toggles to
    // AppPrefs before collecting any find picked there.
    val arLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val ar = ArMapEntry.resultOf(result.resultCode, result.data)
        if (ar == null) {
            if (ArMapEntry.startFailed(result.resultCode, SystemClock.elapsedRealtime() - arLaunchedAtMs)) viewModel.onArStartFailed()
            return@rememberLauncherForActivityResult
        }
        AppPrefs.updateArAlertsExpanded(ar.alertsExpanded)
        AppPrefs.updateMiniMapExpanded(ar.minimapExpanded)
        AppPrefs.updateArSoundEnabled(ar.soundEnabled)
        AppPrefs.updateArVibrationEnabled(ar.vibrationEnabled)
        ar.collectedId?.let(collectByCamera)
    }
    val darkUi = isDarkIconTileTheme()
    // The city's bots, their walks and the routes they walk, polled while the map is shown.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching {
                val fix = viewModel.deviceLocation.lastKnown()
                // The last known location, if any, goes with the request; without one, both
                // coordinates are sent as null.
                val bots = viewModel.api.bots(STARTUP_CITY, fix?.lat, fix?.lng).bots
                // Timed with monoNowMs, the same clock that the label loop and the NPC card use to
                // read poses.
                npcWalk.sync(bots, monoNowMs())
                val codes = npcWalk.routesToFetch()
                if (codes.isNotEmpty()) {
                    viewModel.api.botRoutes(STARTUP_CITY, codes.joinToString(",")).routes
                        .forEach { npcWalk.setRoute(it.code, it) }
                }
                npcBots.value = bots
            }
            delay(NPC_POLL_INTERVAL_MS)
        }
    }
    // Names over the nearest walking bots, placed where the map shows them.
    LaunchedEffect(Unit) {
        // Labels are rebuilt from the current camera and each bot's pose at this instant, and
        // codes without a bot or pose are skipped. spToPx multiplies density by font scale, so
        // density 2.75 at font scale 1.0 gives 2.75 px per sp. Point.fromLngLat takes longitude
        // first, hence the swapped order.
        while (true) {
            val view = npcMapView.value
            if (view != null) {
                val camera = view.mapboxMap.cameraState
                val now = monoNowMs()
                val inputs = npcWalk.codes().mapNotNull { code ->
                    val bot = npcWalk.bot(code) ?: return@mapNotNull null
                    val pose = npcWalk.pose(code, now) ?: return@mapNotNull null
                    NpcLabelInput(code, bot.name, pose.lat, pose.lng, bot.distanceMeters)
                }
                npcLabels.labels = npcLabelPlan(
                    inputs, camera.zoom, camera.pitch, view.width.toDouble(), view.height.toDouble(),
                    spToPx = (density.density * density.fontScale).toDouble(),
                    project = { lat, lng ->
                        val at = view.mapboxMap.pixelForCoordinate(Point.fromLngLat(lng, lat))
                        doubleArrayOf(at.x, at.y)
                    },
                )
            }
            delay(NPC_LABEL_REFRESH_MS)
        }
    }

    val chrome = rememberMapChromeInsets()
    val routePanelHeightDp = remember { mutableStateOf(0.dp) }
    val pointPanelHeightDp = remember { mutableStateOf(0.dp) }
    val selectedRoute = viewModel.selectedRoute
    val selectedPoint = viewModel.selectedPoint
    val approach = viewModel.approach
    // Tells the map how much of its bottom a sheet covers. The route panel wins over the point
    // sheet, and with neither open the value is 0. The stored dp is turned into px, so 300.dp at
    // density 2.0 gives 600 px.
    val bottomOcclusionPx = with(density) {
        when {
            selectedRoute != null -> routePanelHeightDp.value.toPx()
            selectedPoint != null -> pointPanelHeightDp.value.toPx()
            else -> 0f
        }
    }.toDouble()
    val approachTarget = viewModel.approachTarget
    val approachTargetLabel = approachTarget?.let { navLabelText(it.label) }
    val navChooserTitle = stringResource(R.string.map_nav_chooser_title)
    val activeRun = stats?.activeRun

    // Children draw in order, so everything after the map and its chrome sits above them.
    Box(Modifier.fillMaxSize()) {
        MapboxMapView(
            viewModel = viewModel,
            session = session,
            locationEnabled = locationGranted,
            bottomOcclusionPx = bottomOcclusionPx,
            npcWalk = npcWalk,
            npcBots = npcBots,
            npcSelected = npcSelected,
            npcMessage = npcMessage,
            npcMapView = npcMapView,
            arCamFix = arCamFix,
            compass = { CompassScopeContent(chrome, session) },
            modifier = Modifier.fillMaxSize(),
        )
        // A label tap selects that bot and clears any old gift message, which opens the NPC card.
        NpcLabelsOverlay(
            state = npcLabels,
            onLabelClick = { code ->
                npcWalk.bot(code)?.let {
                    npcSelected.value = it
                    npcMessage.value = null
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The top-start stack holds the GPS indicator and, when formatTodayDistanceKm returns
        // text, today's distance chip.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(IconTileStyle.startStackPadding(chrome.safeTop, chrome.safeStart)),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The last location and the retry state are passed as lambdas, so they are read when
            // the indicator calls them.
            GpsQualityIndicator(
                permissions = permissionReport,
                fixSnapshot = { viewModel.gpsFixSnapshot },
                retry = { viewModel.gpsRetry },
                onAction = { handleGpsAction(viewModel, gpsPermissionLauncher, context, it) },
            )
            formatTodayDistanceKm(DistanceHud.todayMeters)?.let { today ->
                Text(
                    text = today,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(IconTileStyle.stackPadding(chrome.safeTop, chrome.safeEnd, index = 1)),
        ) { RecenterFab(viewModel) }
        // Content in this box is padded by the insets from rememberMapChromeInsets.
        BoxWithConstraints(Modifier.fillMaxSize().padding(chrome.asPaddingValues())) {
            MapHomeScreenBoxContent(
                selectedRoute = selectedRoute,
                selectedPoint = selectedPoint,
                approach = approach,
                viewModel = viewModel,
                activeRun = activeRun,
                activeRunTotalStops = activeRun?.stopCount ?: 0,
                activeRunDoneStops = activeRun?.completedStops?.size ?: 0,
                locationPermissions = locationPermissions,
                permissionReport = permissionReport,
                gpsPermissionLauncher = gpsPermissionLauncher,
                context = context,
                settingsState = settingsState,
                navChooserTitle = navChooserTitle,
                approachTarget = approachTarget,
                approachTargetLabel = approachTargetLabel,
                routePanelHeightDp = routePanelHeightDp,
                pointPanelHeightDp = pointPanelHeightDp,
            )
            // While the way is planned: hand it over to the phone's navigation, or end it.
            if (approach != null && selectedRoute == null && selectedPoint == null) {
                // Shown only with no sheet open, since each sheet has its own stop-navigation
                // action.
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    NavigationFab(settingsState, approachTarget, approachTargetLabel, viewModel, context, navChooserTitle)
                    StopNavigationFab(viewModel)
                }
            }
        }
        // The panel reports its height back for bottomOcclusionPx. Its anchor is kept in the view
        // model and comes back through onAnchorChange.
        selectedRoute?.let { route ->
            RouteDraggablePanel(
                route = route,
                focusedStopIndex = viewModel.focusedStopIndex,
                travelMode = settings.travelMode,
                approachActive = approach != null,
                approachLoading = viewModel.approachLoading,
                approachSubtitle = approach?.summaryLine(),
                anchor = viewModel.routePanelAnchor,
                onAnchorChange = viewModel::onRoutePanelAnchorChange,
                onDismiss = { viewModel.clearRoute() },
                onLeadToRoute = { viewModel.leadToRoute(route, locationGranted, requestLocation) },
                onStopNavigation = viewModel::stopNavigation,
                activeRun = activeRun,
                nearNextStop = viewModel.nearNextStop,
                tourBusy = viewModel.tourBusy,
                onStartTour = { viewModel.startTour(locationGranted, requestLocation) },
                // A stop that asks a puzzle is completed with its answer.
                onCompleteStop = {
                    val stop = activeRun?.takeIf { it.routeId == route.id }
                        ?.let { run -> route.stops.firstOrNull { it.position == run.currentStopPosition } }
                    if (stop?.point?.unlockRules()?.requiresPuzzle == true) viewModel.openPuzzleForCurrentStop()
                    else viewModel.completeCurrentStop()
                },
                onSolvePuzzle = viewModel::openPuzzleForCurrentStop,
                onAbandonTour = viewModel::abandonTour,
                onFocusedStopChange = viewModel::onFocusedStopChange,
                onHeightChange = { routePanelHeightDp.value = it },
            )
        }
        // arFind follows the point's type string, while camera collection tags finds by
        // supportsAr(). Opening AR builds an ArMapEntry launch from the current targets and
        // preferences. Depending on the plan, it then starts the ARCore activity with a timestamp,
        // opens the 2D camera handover, or does nothing.
        selectedPoint?.let { point ->
            PointInfoSheet(
                point = point,
                approachActive = approach != null,
                approachLoading = viewModel.approachLoading,
                collected = stats?.collectedFindIds?.contains(point.id) == true,
                nearEnough = viewModel.nearSelectedFind,
                collectBusy = viewModel.tourBusy,
                arFind = point.type == "ar",
                anchor = viewModel.pointPanelAnchor,
                onAnchorChange = viewModel::onPointPanelAnchorChange,
                onLeadToPoint = { viewModel.leadToPoint(point, locationGranted, requestLocation) },
                onStopNavigation = viewModel::stopNavigation,
                onOpenAr = {
                    val fix = arCamFix.value
                    val run = stats?.activeRun
                    val launch = ArMapEntry.open(
                        context = context,
                        experience = createDefaultArExperience(),
                        arSupported = viewModel.arSupported,
                        collectibles = viewModel.collectibles,
                        collectedFindIds = stats?.collectedFindIds.orEmpty().toSet(),
                        routeStarts = viewModel.routeStarts,
                        activeRoute = viewModel.arRunRoute,
                        completedStopPointIds = run?.completedStops.orEmpty().map { it.pointId }.toSet(),
                        nextStopPointId = viewModel.arRunNextStopPointId,
                        fromLat = fix?.lat,
                        fromLng = fix?.lng,
                        nearbyRouteStops = viewModel.arNearbyRoutes,
                        appearance = characterAppearance,
                        darkUi = darkUi,
                        minimapExpanded = AppPrefs.miniMapExpanded,
                        soundEnabled = AppPrefs.arSoundEnabled,
                        vibrationEnabled = AppPrefs.arVibrationEnabled,
                    )
                    when (launch.plan) {
                        // A missing intent under the ARCORE plan does nothing.
                        PossessionPlan.ARCORE -> launch.intent?.let {
                            arLaunchedAtMs = SystemClock.elapsedRealtime()
                            arLauncher.launch(it)
                        }
                        PossessionPlan.CAMERA_2D -> arCamOpen = true
                        PossessionPlan.NONE -> Unit
                    }
                },
                onCollect = { viewModel.collectSelectedFind("gps") },
                onCollectWithPuzzle = { viewModel.collectSelectedFind("puzzle", it) },
                onDismiss = viewModel::clearSelectedPoint,
                onHeightChange = { pointPanelHeightDp.value = it },
            )
        }
        // Distance is measured from the last location to the bot's current walk pose, falling back
        // to the bot's reported position. With no location at all, the server's distance is used.
        // Gifting is allowed only when npcCanGift accepts that distance and the follow flag.
        npcSelected.value?.let { bot ->
            val fix = arCamFix.value
            val pose = npcWalk.pose(bot.code, monoNowMs())
            val distance = if (fix != null) {
                Geo.distanceMeters(LatLng(fix.lat, fix.lng), LatLng(pose?.lat ?: bot.lat, pose?.lng ?: bot.lng)).toInt()
            } else {
                bot.distanceMeters
            }
            NpcBotCard(
                bot = bot,
                distanceMeters = distance,
                canGift = npcCanGift(distance, viewModel.followUser),
                route = npcRouteSummary(bot, npcWalk.routePoints(bot.code).size, npcWalk.routeMeters(bot.code)),
                giftLabel = npcMessage.value,
                onClose = {
                    npcSelected.value = null
                    npcMessage.value = null
                },
                onGift = {
                    scope.launch {
                        // Without a known location, the gift is not sent and no message is shown.
                        val at = viewModel.deviceLocation.lastKnown() ?: return@launch
                        sendNpcGift(viewModel.api, bot, at.lat, at.lng, npcMessage)
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(chrome.asPaddingValues()),
            )
        }
        if (characterSheet) character?.let {
            // Both ways lead off the map, so the sheet closes as they open.
            CharacterInfoSheet(
                it,
                onDismiss = { characterSheet = false },
                onEdit = { characterSheet = false; onEditCharacter() },
                onOpenProfile = { characterSheet = false; onOpenProfile() },
            )
        }
        // The answer may be null, in which case it is sent as an empty string.
        if (viewModel.showPuzzleDialog) {
            PuzzleAnswerDialog(
                prompt = viewModel.puzzlePrompt,
                onDismiss = viewModel::dismissPuzzleDialog,
                onSubmit = { viewModel.submitPuzzleAnswer(it.orEmpty()) },
            )
        }
        // Shown until finishing the tour stores mapTourCompleted, after which the settings flow
        // recomposes the overlay away.
        if (!settings.mapTourCompleted) {
            MapTourOverlay(onFinished = { settingsStore.setMapTourCompleted(true) })
        }
        StartupGate(viewModel.startup)
        // The AR run route and the active run feed both the camera targets and the route name
        // shown in the handover.
        val runRoute = viewModel.arRunRoute
        val run = stats?.activeRun
        // Composed on every pass with the open flag. Targets are rebuilt on each recomposition
        // from the run's stops, the finds and the route starts. The map camera is read only when
        // the handover calls mapCamera.
        ArCamHandoverHost(
            open = arCamOpen,
            session = session,
            mapCamera = { npcMapView.value?.mapboxMap?.cameraState?.let { PossessionFlight.Camera(it.zoom, it.pitch, it.bearing) } },
            fix = arCamFix.value,
            targets = buildArCamTargets(
                stops = runRoute?.stops.orEmpty(),
                collectibles = viewModel.collectibles,
                completedStopPointIds = run?.completedStops.orEmpty().map { it.pointId }.toSet(),
                collectedFindIds = stats?.collectedFindIds.orEmpty().toSet(),
                nextStopPointId = viewModel.arRunNextStopPointId,
                routeStarts = viewModel.routeStarts,
            ),
            routeName = runRoute?.name,
            appearance = characterAppearance,
            gpsChip = arCamGpsChip(gpsIndicatorState(permissionReport, viewModel.gpsFixSnapshot, viewModel.gpsRetry)),
            onCollect = collectByCamera,
            onClosed = { arCamOpen = false },
            routeDataHint = arCamRouteDataHint(viewModel.routeStartsState),
        )
    }
}
