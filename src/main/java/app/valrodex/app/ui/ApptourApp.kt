package app.valrodex.app.ui

import android.app.Activity
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.valrodex.app.R
import app.valrodex.app.notifications.TourNotifications
import app.valrodex.app.ui.exit.ExitAction
import app.valrodex.app.ui.exit.ExitDialog
import app.valrodex.app.ui.exit.ExitGuard
import app.valrodex.app.ui.map.RouteDeepLinkInbox
import app.valrodex.app.ui.splash.SplashScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.UserProfileDto
import app.valrodex.puck3d.PuckGlbCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns null for a blank display name, so callers treat the profile as having no character. An
 * unknown gender string falls back to Other, and a blank avatarId falls back to "humanoid_v1".
 */
private fun characterFromProfile(userId: String, profile: UserProfileDto): PlayerCharacter? {
    if (profile.displayName.isBlank()) return null
    return PlayerCharacter(
        userId = userId,
        name = profile.displayName,
        gender = runCatching { CharacterGender.valueOf(profile.gender) }.getOrDefault(CharacterGender.Other),
        avatarId = profile.avatarId.ifBlank { "humanoid_v1" },
        tag = profile.tag,
        appearance = profile.appearance.normalized(),
    )
}

@Composable
fun ValrodexApp(container: AppContainer) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()

    val sessionState = container.authRepository.session.collectAsStateWithLifecycle()
    val session by sessionState
    val userSettings by container.userSettingsStore.settings.collectAsStateWithLifecycle()
    val characterState = remember { mutableStateOf<PlayerCharacter?>(null) }
    var character by characterState
    var bootstrapped by remember { mutableStateOf(false) }
    var startDestination by remember { mutableStateOf("login") }

    // Trasa z deep linku czekająca na otwarcie na mapie.
    val pendingOpenRouteIdState = remember { mutableStateOf<String?>(null) }
    var pendingOpenRouteId by pendingOpenRouteIdState
    // Bot and find the other tabs ask the map to focus.
    val pendingFocusBotState = remember { mutableStateOf<String?>(null) }
    val pendingFocusFindState = remember { mutableStateOf<String?>(null) }
    val notificationRouteId by RouteDeepLinkInbox.pending.collectAsStateWithLifecycle()
    // take() consumes the inbox entry, so each deep link sets pendingOpenRouteId once. The key
    // only re-triggers the check when the pending value changes.
    LaunchedEffect(notificationRouteId) {
        RouteDeepLinkInbox.take()?.let { routeId ->
            Log.i("valrodex", "deep link trasy: $routeId → żądanie otwarcia na mapie")
            pendingOpenRouteId = routeId
        }
    }

    var showExitDialog by remember { mutableStateOf(false) }
    val guestUpgradedEmailState = remember { mutableStateOf<String?>(null) }
    var guestUpgradedEmail by guestUpgradedEmailState
    val logoutConfirmState = remember { mutableStateOf(false) }

    // Systemowe „wstecz” na ekranach, z których wyjście zamyka aplikację:
    // decyzję (zamknięcie albo dialog dla gościa) podejmuje ExitGuard.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val exitSession = session
    // The local copy allows a smart cast; the delegated `session` cannot be smart-cast.
    val isGuest = exitSession != null && exitSession.isGuest

    val context = LocalContext.current
    val activity = context as? Activity
    // Disabled during the splash and on routes ExitGuard does not mark as closing, where default
    // back navigation applies.
    val backGuardEnabled = bootstrapped && ExitGuard.closesApp(currentRoute)
    BackHandler(enabled = backGuardEnabled) {
        when (ExitGuard.onBack(isGuest = isGuest)) {
            ExitAction.CLOSE -> {
                // The notification session is stopped before finishing, so no tour notification
                // outlives the closed activity.
                activity?.let { TourNotifications.stopSession(it) }
                activity?.finish()
            }
            ExitAction.ASK_GUEST -> {
                if (ExitGuard.opensDialog(showDialog = showExitDialog)) {
                    showExitDialog = true
                }
            }
        }
    }

    // Jednorazowo: rozstrzyga, od którego ekranu ruszyć.
    LaunchedEffect(Unit) {
        // A guest session the previous process left behind is ended, then the stored session is
        // refreshed (a rejected refresh clears it, so startup goes to login).
        DiscardAbandonedGuestSession(container).invoke(this)
        RefreshSessionIfPossible(container).invoke(this)
        // Both warm-ups run one after another on IO before the session check. The splash screen
        // stays up until both return.
        withContext(Dispatchers.IO) {
            container.mapPrewarmer.prewarm()
        }
        withContext(Dispatchers.IO) {
            container.puckModelRepository.warmCatalog()
        }

        // Reads the flow's value directly rather than the collected `session`, which may not have
        // been updated by a recomposition yet inside this effect.
        val current = container.authRepository.session.value
        if (current == null) {
            character = null
            startDestination = "login"
            bootstrapped = true
            return@LaunchedEffect
        }

        // Najpierw postać zapisana lokalnie; gdy jej brak, odtwarzamy ją z profilu na serwerze.
        var restored = container.characterStore.loadForUser(current.userId)
        if (restored == null) {
            val profile = container.progressRepository.getProfile()
            // If the profile request fails, restored stays null and startup continues to welcome
            // or character. Nothing retries it here.
            if (profile.isSuccess) {
                restored = characterFromProfile(current.userId, profile.getOrThrow())
                restored?.let { container.characterStore.save(it) }
            }
        }
        // Gdy lokalnie jest postać, dociągnij z profilu to, co zmieniło się na
        // koncie (nick, kod, model, wygląd).
        val local = restored
        if (local != null) {
            container.progressRepository.getProfile().getOrNull()?.let { p ->
                val refreshed = local.copy(
                    name = p.displayName.ifBlank { local.name },
                    avatarId = p.avatarId.ifBlank { local.meshId },
                    tag = p.tag.ifBlank { local.tag },
                    appearance = p.appearance.normalized(),
                )
                // This is data class equality, so the store is written only when a field actually
                // differs.
                if (refreshed != local) {
                    container.characterStore.save(refreshed)
                    restored = refreshed
                } else if (local.tag.isBlank() && local.name.isNotBlank()) {
                    // Brak kodu przy znanym nicku: wysyłamy profil i przyjmujemy to, co zwróci serwer.
                    container.progressRepository.putProfile(
                        local.name,
                        local.gender.name,
                        local.meshId,
                        appearance = local.appearance,
                    ).getOrNull()?.let { updated ->
                        val patched = local.copy(
                            name = updated.displayName.ifBlank { local.name },
                            tag = updated.tag,
                            avatarId = updated.avatarId.ifBlank { local.meshId },
                            appearance = updated.appearance.normalized(),
                        )
                        container.characterStore.save(patched)
                        restored = patched
                    }
                }
            }
        }
        character = restored
        // Bez postaci: powitanie przy nieukończonym onboardingu, inaczej od razu kreator postaci.
        startDestination = when {
            // Order matters here: an existing character always leads to "main" and marks
            // onboarding complete, whatever the stored flag was.
            restored != null -> {
                // Postać istnieje, więc onboarding uznajemy za ukończony.
                if (!container.userSettingsStore.current().onboardingCompleted) {
                    container.userSettingsStore.setOnboardingCompleted(true)
                }
                "main"
            }
            !container.userSettingsStore.current().onboardingCompleted -> "welcome"
            else -> "character"
        }
        bootstrapped = true
    }

    // Zmiana konta po starcie musi podmienić postać na tę z nowego konta.
    LaunchedEffect(session?.userId, bootstrapped) {
        if (!bootstrapped) return@LaunchedEffect
        val userId = session?.userId
        character = when {
            userId == null -> null
            // The same user keeps the in-memory character instead of reloading it, so unsaved
            // in-memory changes survive a session refresh.
            character?.userId == userId -> character
            else -> container.characterStore.loadForUser(userId)
        }
    }

    // Rozgrzewa cache modelu Pucka dla bieżącej postaci i trybu podróży.
    val applicationContext = LocalContext.current.applicationContext
    // Re-warms when the user, appearance or travel mode changes. It does nothing while there is no
    // character.
    LaunchedEffect(character?.userId, character?.appearance, userSettings.travelMode) {
        val currentCharacter = character ?: return@LaunchedEffect
        PuckGlbCache.warm(
            applicationContext,
            currentCharacter.appearance,
            userSettings.travelMode,
        )
    }

    // The NavHost is only built once bootstrap has finished. That means startDestination is read
    // when the NavHost is first composed, after the startup effect has set it.
    if (!bootstrapped) {
        SplashScreen()
        return
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            LoginDestinationContent(container, scope, navController, characterState).invoke(this, it)
        }
        composable("welcome") {
            WelcomeDestinationContent(
                navController,
                sessionState,
                characterState,
                pendingOpenRouteIdState,
                pendingFocusBotState,
            ).invoke(this, it)
        }
        composable("character") {
            CharacterRouteContent(
                navController = navController,
                container = container,
                sessionState = sessionState,
                characterState = characterState,
                pendingOpenRouteIdState = pendingOpenRouteIdState,
                pendingFocusBotState = pendingFocusBotState,
            )
        }
        composable("main") {
            MainDestinationContent(
                container,
                navController,
                characterState,
                sessionState,
                pendingOpenRouteIdState,
                pendingFocusBotState,
                pendingFocusFindState,
                logoutConfirmState,
                scope,
            ).invoke(this, it)
            // Signed out (or the session was rejected): back to login. Signed in without a
            // character (another account): to onboarding.
            when {
                session == null -> LaunchedEffect(Unit, block = LoginClearedEffect(navController, characterState, pendingOpenRouteIdState, pendingFocusBotState))
                character == null -> LaunchedEffect(Unit, block = OnboardingRedirect(container, navController))
            }
        }
        composable("guest_upgrade") {
            GuestUpgradeRoute(
                navController = navController,
                container = container,
                sessionState = sessionState,
                guestUpgradedEmailState = guestUpgradedEmailState,
            ).invoke(this, it)
        }
    }

    if (showExitDialog) {
        ExitDialog(
            copy = ExitGuard.dialog(),
            onDismiss = { showExitDialog = false },
            onContinue = {
                showExitDialog = false
                // CTA gościa otwiera formularz zakładania konta.
                navController.navigate("guest_upgrade") {
                    // Prevents stacking a second upgrade screen if it is already on top.
                    launchSingleTop = true
                }
            },
            onConfirm = {
                showExitDialog = false
                scope.launch {
                    runExitFlow(
                        container,
                        activity,
                        sessionState,
                        navController,
                        characterState,
                        pendingOpenRouteIdState,
                        pendingFocusBotState,
                    )
                }
            },
        )
    }

    if (logoutConfirmState.value) {
        AlertDialog(
            onDismissRequest = { setLogoutConfirm(logoutConfirmState, false) },
            confirmButton = {
                LogoutButton(
                    scope,
                    container,
                    navController,
                    logoutConfirmState,
                    characterState,
                    pendingOpenRouteIdState,
                    pendingFocusBotState,
                )
            },
            dismissButton = { LogoutCancelButton(logoutConfirmState) },
            title = { Text(stringResource(R.string.common_logout_confirm_title)) },
            text = { Text(stringResource(R.string.common_logout_confirm_body)) },
        )
    }

    guestUpgradedEmail?.let { email ->
        // Potwierdzenie, że konto gościa stało się trwałym kontem.
        AlertDialog(
            onDismissRequest = { guestUpgradedEmail = null },
            confirmButton = {
                TextButton(onClick = { guestUpgradedEmail = null }) {
                    Text(stringResource(R.string.error_ok))
                }
            },
            title = { Text(stringResource(R.string.guest_upgraded_title)) },
            text = { Text(stringResource(R.string.guest_upgraded_body, email)) },
        )
    }
}

internal fun valrodexAppSession(sessionState: State<SessionSnapshot?>): SessionSnapshot? = sessionState.value

internal fun valrodexAppCharacter(characterState: MutableState<PlayerCharacter?>): PlayerCharacter? = characterState.value

internal fun valrodexAppSetCharacter(characterState: MutableState<PlayerCharacter?>, character: PlayerCharacter?) {
    characterState.value = character
}

internal fun setLogoutConfirm(logoutConfirmState: MutableState<Boolean>, show: Boolean) {
    logoutConfirmState.value = show
}

/**
 * Czyści postać i oczekujące trasy, po czym przerzuca na ekran logowania,
 * kasując backstack.
 */
internal fun valrodexAppGoLoginCleared(
    navController: NavHostController,
    characterState: MutableState<PlayerCharacter?>,
    pendingOpenRouteIdState: MutableState<String?>,
    pendingFocusBotState: MutableState<String?>,
) {
    characterState.value = null
    pendingOpenRouteIdState.value = null
    pendingFocusBotState.value = null
    navController.navigate("login") {
        // popUpTo(0) with inclusive clears the whole back stack, so back from login cannot
        // return into the signed-out session.
        popUpTo(0) { inclusive = true }
    }
}

/**
 * Po zalogowaniu/rejestracji: jeśli postać istnieje lokalnie lub w profilu,
 * idziemy na ekran główny; inaczej do powitania albo kreatora postaci.
 */
internal fun valrodexAppGoAfterAuth(
    scope: CoroutineScope,
    container: AppContainer,
    navController: NavHostController,
    characterState: MutableState<PlayerCharacter?>,
    justRegistered: Boolean,
) {
    // Runs in the composition scope and is cancelled if ValrodexApp leaves composition before
    // navigation.
    scope.launch {
        val userId = container.authRepository.session.value?.userId
        var localCharacter = userId?.let { container.characterStore.loadForUser(it) }
        if (localCharacter == null && userId != null) {
            val profile = container.progressRepository.getProfile().getOrNull()
            localCharacter = profile?.let { characterFromProfile(userId, it) }
            localCharacter?.let { container.characterStore.save(it) }
        }
        characterState.value = localCharacter

        val destination = when {
            localCharacter != null -> {
                container.userSettingsStore.setOnboardingCompleted(true)
                "main"
            }
            // A fresh registration always goes to "welcome", even when the onboarding flag is
            // already set on this device.
            !justRegistered && container.userSettingsStore.current().onboardingCompleted -> "character"
            else -> "welcome"
        }

        navController.navigate(destination) {
            // Removing login from the stack stops back from returning to the login screen.
            popUpTo("login") { inclusive = true }
        }
    }
}
