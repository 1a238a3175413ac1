/*
 * Renders settings as a menu of sections plus one open section page, chosen by a saved name.
 * SettingsScreen owns all mutable state: the password form, the update check and install, and
 * visibility sync errors. It also owns the handlers that change that state, and passes plain
 * values and callbacks to stateless private section composables, bundled through PasswordForm and
 * UpdatePanel. Requests to AuthRepository, ProgressRepository and ApkSelfUpdater run in the
 * screen's coroutine scope; each handler clears its old text, sets a busy flag and resets it once
 * the result folds. App-wide choices go straight to AppPrefs, while the share-position flag lives
 * in UserSettingsStore and is mirrored to the server.
 */
package app.valrodex.app.ui.settings

import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valrodex.app.BuildConfig
import app.valrodex.app.R
import app.valrodex.app.ui.common.errorText
import app.valrodex.app.update.ApkReleaseInfo
import app.valrodex.app.update.ApkSelfUpdater
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.settings.UserSettingsStore
import kotlinx.coroutines.launch

/**
 * Entry composable for settings. session decides which sections are visible and which account
 * details are shown. onBack is handed to the top bar as the exit callback. onLogout runs after an
 * explicit logout and after a successful account deletion, and onOpenGuestUpgrade is passed on to
 * the menu.
 */
@Composable
fun SettingsScreen(
    session: SessionSnapshot,
    authRepository: AuthRepository,
    progressRepository: ProgressRepository,
    userSettingsStore: UserSettingsStore,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenGuestUpgrade: () -> Unit,
) {
    // Used for string lookups inside coroutines and callbacks, where stringResource cannot be
    // called, and also for the updater, the permission screens and recreate.
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels any pending password,
    // update or visibility request.
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so the flow is only observed while the screen is at
    // least started; the visibility switch reads sharePosition from here.
    val settings by userSettingsStore.settings.collectAsStateWithLifecycle()
    val isGuest = session.isGuest
    // Which sub-page is open. Persisted so a process
    // recreation (e.g. the language recreate()) keeps the user on the page.
    var openEntry by rememberSaveable { mutableStateOf<String?>(null) }
    // The saved name is looked up again on each composition. If the lookup gives null, or the
    // section is hidden for the current guest state, openSection is null and the menu shows
    // instead, so a saved name never opens a section this session may not see.
    val openSection: SettingsSection? =
        openEntry?.let(SettingsCatalog::sectionByName)?.takeIf { it.visibleFor(isGuest) }
    // Back is only intercepted while a section page is open; on the menu the press is not consumed
    // here.
    BackHandler(enabled = openSection != null) { openEntry = null } // hop between Settings pages

    // Local state for password change
    var passwordCurrent by remember { mutableStateOf("") }
    // These use remember, not rememberSaveable, so typed passwords are dropped when the activity
    // is recreated, for example after a language change.
    var passwordNew by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    var passwordMsg by remember { mutableStateOf<String?>(null) }
    var passwordErr by remember { mutableStateOf<String?>(null) }
    var passwordBusy by remember { mutableStateOf(false) }

    // Update-check state
    var updateInfo by remember { mutableStateOf<ApkReleaseInfo?>(null) }
    // updateInfo holds a release only after a check found it newer, and the install button is
    // shown exactly while it is non-null. updateBusy is shared by check and install, so both
    // buttons are disabled while either one runs.
    var updateMsg by remember { mutableStateOf<String?>(null) }
    var updateErr by remember { mutableStateOf<String?>(null) }
    var updateBusy by remember { mutableStateOf(false) }
    // Holds the last value reported during a download; 0 selects the busy label without a number.
    var updateProgress by remember { mutableStateOf(0) }

    // Visibility toggle sync state
    var visibilityErr by remember { mutableStateOf<String?>(null) }

    // Fetch current visibility flag on first composition.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition and seeds the local store from the server
        // profile; on failure the stored value is left as it was.
        progressRepository.getProfile().onSuccess { profile ->
            userSettingsStore.setSharePosition(profile.sharePosition)
        }
    }

    // Validation runs in order: the blank check first, then the confirmation match, and only then
    // the network call. For example, current "a", new "b", confirm "c" passes the blank check and
    // fails on mismatch, while a blank new password reports the fill error whatever the
    // confirmation holds.
    val onSubmitPassword: () -> Unit = {
        passwordErr = null
        passwordMsg = null
        when {
            passwordCurrent.isBlank() || passwordNew.isBlank() -> {
                passwordErr = context.getString(R.string.settings_error_fill_passwords)
            }
            passwordNew != passwordConfirm -> {
                passwordErr = context.getString(R.string.settings_error_password_mismatch)
            }
            else -> {
                // Set before launching so the submit button is disabled while the request runs.
                passwordBusy = true
                scope.launch {
                    // Fields are cleared only on success. On failure the typed values stay so the
                    // user can correct them, and the exception message becomes the error.
                    authRepository.changePassword(
                        currentPassword = passwordCurrent,
                        newPassword = passwordNew,
                    ).fold(
                        onSuccess = {
                            passwordMsg = context.getString(R.string.settings_password_changed)
                            passwordCurrent = ""
                            passwordNew = ""
                            passwordConfirm = ""
                        },
                        onFailure = { e -> passwordErr = e.message },
                    )
                    // Reset after either branch of the fold, so the button comes back whatever the
                    // outcome.
                    passwordBusy = false
                }
            }
        }
    }

    // A successful fetch has three outcomes. Null means no usable release asset, a release that
    // isNewer accepts is stored and offered for install, and anything else clears the stored
    // release and reports the installed version. Failures show the exception message, or a generic
    // text when it has none.
    val onCheckUpdate: () -> Unit = {
        updateErr = null
        updateMsg = null
        updateBusy = true
        scope.launch {
            ApkSelfUpdater.fetchLatestApkRelease(context).fold(
                onSuccess = { info ->
                    if (info == null) {
                        updateMsg = context.getString(R.string.settings_update_no_assets)
                    } else if (ApkSelfUpdater.isNewer(info.versionCode)) {
                        updateInfo = info
                        updateMsg = context.getString(R.string.settings_update_found, info.versionName)
                    } else {
                        // Clearing here hides an install button left over from an earlier check
                        // that had found a newer build.
                        updateInfo = null
                        updateMsg = context.getString(
                            R.string.settings_update_none,
                            BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE,
                        )
                    }
                },
                onFailure = { e -> updateErr = e.message ?: context.getString(R.string.settings_update_failed) },
            )
            updateBusy = false
        }
    }

    // Install permission is checked first. Without it the user sees a message and the permission
    // settings are opened; nothing retries afterwards, so install must be tapped again after
    // granting.
    val onInstallUpdate: (ApkReleaseInfo) -> Unit = { info: ApkReleaseInfo ->
        updateErr = null
        updateMsg = null
        if (!ApkSelfUpdater.canInstallPackages(context)) {
            updateErr = context.getString(R.string.settings_update_permission)
            ApkSelfUpdater.openInstallPermissionSettings(context)
        } else {
            updateBusy = true
            // Starting from 0 keeps the label on the plain busy text until the first progress
            // callback arrives.
            updateProgress = 0
            scope.launch {
                // The callback writes each reported value straight into Compose state, so the
                // button label follows the download. Success needs no state change here.
                ApkSelfUpdater.downloadAndOpenInstaller(context, info) { p -> updateProgress = p }.fold(
                    onSuccess = {},
                    onFailure = { e -> updateErr = e.message ?: context.getString(R.string.settings_update_failed) },
                )
                // Both values are reset after the attempt, so the button returns to its download
                // label.
                updateBusy = false
                updateProgress = 0
            }
        }
    }

    // Update show_to_others when user toggles
    val onToggleVisibility: (Boolean) -> Unit = { newVal: Boolean ->
        userSettingsStore.setSharePosition(newVal)
        visibilityErr = null
        scope.launch {
            // The store was written before this request so the switch moves at once. The server
            // result only matters when it fails, and then the error text appears under the switch.
            progressRepository.setSharePosition(newVal).fold(
                onSuccess = {},
                onFailure = { e ->
                    // On failure revert the local setting
                    userSettingsStore.setSharePosition(!newVal)
                    visibilityErr = e.message
                },
            )
        }
    }
    val onOpenSystemPermissions: () -> Unit = { context.openPermissionFix(PermissionFixTarget.APP_SETTINGS) }
    val onOpenLocationSettings: () -> Unit = { context.openPermissionFix(PermissionFixTarget.LOCATION_SETTINGS) }

    // The language is stored first and the activity is then recreated, so the screen is rebuilt
    // with the new setting. openEntry survives through rememberSaveable, while the remember-based
    // form and update state starts over. If the context is not an Activity, the safe cast yields
    // null and no recreate happens.
    val onSelectLanguage: (String) -> Unit = { lang ->
        AppPrefs.updateAppLanguage(lang)
        (context as? Activity)?.recreate()
    }

    // Device section values
    val deviceModel = "${Build.MANUFACTURER.replaceFirstChar { c -> c.uppercase() }} ${Build.MODEL}"
    // The model label above capitalizes only the manufacturer's first character, so manufacturer
    // "xyz" with model "A1" reads "Xyz A1". All device labels are rebuilt on every composition,
    // whichever page is open.
    val androidLabel = stringResource(R.string.settings_android_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
    val densityDpiLabel = stringResource(
        R.string.settings_device_density_value,
        LocalConfiguration.current.densityDpi,
    )
    // Pixel width and height follow the current orientation, so the two numbers swap when the
    // device is rotated.
    val displayMetrics = context.resources.displayMetrics
    val resolutionLabel = stringResource(
        R.string.settings_device_resolution_value,
        displayMetrics.widthPixels,
        displayMetrics.heightPixels,
    )
    // BuildConfig versionName/versionCode are passed as format args.
    val appVersionLabel = stringResource(
        R.string.settings_app_version,
        BuildConfig.VERSION_NAME,
        BuildConfig.VERSION_CODE,
    )

    // The top bar gets both the in-settings back action, which closes the open section, and the
    // exit callback; the body is either the menu or one scrolling section page.
    Scaffold(
        topBar = { SettingsTopBar(openSection, onBack = { openEntry = null }, onPopBack = onBack) },
    ) { padding ->
        if (openSection == null) {
            // A chosen entry is stored by its enum name, which is the form the saved state and the
            // lookup above work with.
            SettingsMenu(
                isGuest = isGuest,
                onOpen = { openEntry = it.name },
                onOpenGuestUpgrade = onOpenGuestUpgrade,
                modifier = Modifier.fillMaxSize().padding(padding),
            )
        } else {
            // The scaffold insets are applied first. The scroll sits before the inner padding, so
            // that padding scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // openSection is smart-cast non-null here. Each branch passes values and handlers
                // only, so the section composables keep no state of their own.
                when (openSection) {
                    SettingsSection.ACCESS -> AccessSection(
                        session = session,
                        p = PasswordForm(
                            current = passwordCurrent,
                            new = passwordNew,
                            confirmation = passwordConfirm,
                            error = passwordErr,
                            message = passwordMsg,
                            busy = passwordBusy,
                            onCurrentChange = { passwordCurrent = it },
                            onNewChange = { passwordNew = it },
                            onConfirmationChange = { passwordConfirm = it },
                            onSubmit = onSubmitPassword,
                        ),
                        authRepository = authRepository,
                        onLogout = onLogout,
                    )
                    // The theme, time and look choices write straight to AppPrefs, and their
                    // selected values are read from AppPrefs during composition.
                    SettingsSection.THEME -> ThemeSection(
                        mapTheme = AppPrefs.mapTheme,
                        onSelectMapTheme = { AppPrefs.updateMapTheme(it) },
                    )
                    SettingsSection.TIME -> TimeSection(
                        timeOfDay = AppPrefs.mapTimeOfDay,
                        onSelectTimeOfDay = { AppPrefs.updateMapTimeOfDay(it) },
                    )
                    SettingsSection.LOOK -> LookSection(
                        onSelectTheme = { AppPrefs.updateUiThemeMode(it) },
                        onSelectLanguage = onSelectLanguage,
                    )
                    // The switch state comes from the collected store flow, not from local state,
                    // so both the early write and the revert in the toggle handler reach it
                    // through that flow.
                    SettingsSection.VISIBILITY -> VisibilitySection(
                        sharePosition = settings.sharePosition,
                        onToggle = onToggleVisibility,
                        error = visibilityErr,
                    )
                    SettingsSection.PERMISSIONS -> PermissionsSection(
                        onOpenSystemPermissions = onOpenSystemPermissions,
                        onOpenLocationSettings = onOpenLocationSettings,
                    )
                    SettingsSection.ABOUT -> AboutSection(
                        appVersion = appVersionLabel,
                        update = UpdatePanel(
                            info = updateInfo,
                            message = updateMsg,
                            error = updateErr,
                            busy = updateBusy,
                            progress = updateProgress,
                            onCheck = onCheckUpdate,
                            onInstall = onInstallUpdate,
                        ),
                    )
                    SettingsSection.DEVICE -> DeviceSection(
                        deviceModel = deviceModel,
                        androidLabel = androidLabel,
                        densityDpiLabel = densityDpiLabel,
                        resolutionLabel = resolutionLabel,
                    )
                }
                // Leaves room below the last section at the bottom of the scroll.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

// ── Sub-page render functions ─────────────

@Composable
private fun AccessSection(
    session: SessionSnapshot,
    p: PasswordForm,
    authRepository: AuthRepository,
    onLogout: () -> Unit,
) {
    // Stateless: every field value, error, message and the busy flag come from PasswordForm, and
    // every edit goes back through its callbacks to the screen's state.
    SettingsSectionCard(SettingsSection.ACCESS) {
        SettingsInfoRow(label = stringResource(SettingsOption.EMAIL.titleRes()), value = session.email)
        SettingsInfoRow(label = stringResource(SettingsOption.ROLE.titleRes()), value = session.role)

        Text(
            text = stringResource(SettingsOption.PASSWORD.titleRes()),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The three password fields share one setup: single line, masked input and a password
        // keyboard.
        OutlinedTextField(
            value = p.current,
            onValueChange = p.onCurrentChange,
            label = { Text(stringResource(R.string.settings_current_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = p.new,
            onValueChange = p.onNewChange,
            label = { Text(stringResource(R.string.settings_new_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = p.confirmation,
            onValueChange = p.onConfirmationChange,
            label = { Text(stringResource(R.string.settings_repeat_new_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Error and message are drawn independently, but the submit handler clears both first, so
        // after a submit at most one of them is set.
        p.error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
        p.message?.let {
            Text(text = it, color = MaterialTheme.colorScheme.primary)
        }
        // Disabled while busy, and the label shows the saving text for the same period.
        Button(
            onClick = p.onSubmit,
            enabled = !p.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (p.busy) stringResource(R.string.common_saving)
                else stringResource(R.string.settings_change_password_button),
            )
        }

        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.common_logout))
        }

        // Deletion gets its own confirmation dialog and reuses onLogout once the account is gone.
        DeleteAccountRow(authRepository = authRepository, onLogout = onLogout)
    }
}

@Composable
private fun ThemeSection(mapTheme: String, onSelectMapTheme: (String) -> Unit) {
    SettingsSectionCard(SettingsSection.THEME) {
        // The first value of each pair is the key sent through onSelectMapTheme and compared with
        // mapTheme for the selection; the second is the shown label. Day and night reuse the
        // time-of-day labels.
        SettingsChoiceRow(
            label = stringResource(SettingsOption.MAP_THEME.titleRes()),
            options = listOf(
                "auto" to stringResource(R.string.settings_map_theme_auto),
                "day" to stringResource(R.string.settings_time_day),
                "night" to stringResource(R.string.settings_time_night),
            ),
            selected = mapTheme,
            onSelect = onSelectMapTheme,
        )
    }
}

@Composable
private fun TimeSection(timeOfDay: String, onSelectTimeOfDay: (String) -> Unit) {
    SettingsSectionCard(SettingsSection.TIME) {
        // The same key-to-label pairs as the map theme, with an extra dusk option; keys are passed
        // to AppPrefs unchanged.
        SettingsChoiceRow(
            label = stringResource(SettingsOption.MAP_TIME_OF_DAY.titleRes()),
            options = listOf(
                "auto" to stringResource(R.string.settings_time_auto),
                "day" to stringResource(R.string.settings_time_day),
                "dusk" to stringResource(R.string.settings_time_dusk),
                "night" to stringResource(R.string.settings_time_night),
            ),
            selected = timeOfDay,
            onSelect = onSelectTimeOfDay,
        )
    }
}

@Composable
private fun LookSection(onSelectTheme: (String) -> Unit, onSelectLanguage: (String) -> Unit) {
    SettingsSectionCard(SettingsSection.LOOK) {
        // Unlike the other sections, the selected values here are read from AppPrefs directly
        // instead of being passed in.
        SettingsChoiceRow(
            label = stringResource(SettingsOption.APP_THEME.titleRes()),
            options = listOf(
                "match_map" to stringResource(R.string.settings_theme_match),
                "light" to stringResource(R.string.settings_theme_light),
                "dusk" to stringResource(R.string.settings_theme_dusk),
                "dark" to stringResource(R.string.settings_theme_dark),
            ),
            selected = AppPrefs.uiThemeMode,
            onSelect = onSelectTheme,
        )
        // Picking a language runs the screen's handler, which stores the key and recreates the
        // activity.
        SettingsChoiceRow(
            label = stringResource(SettingsOption.APP_LANGUAGE.titleRes()),
            options = listOf(
                "system" to stringResource(R.string.settings_language_system),
                "pl" to stringResource(R.string.settings_language_pl),
                "en" to stringResource(R.string.settings_language_en),
            ),
            selected = AppPrefs.appLanguage,
            onSelect = onSelectLanguage,
        )
    }
}

@Composable
private fun VisibilitySection(sharePosition: Boolean, onToggle: (Boolean) -> Unit, error: String?) {
    SettingsSectionCard(SettingsSection.VISIBILITY) {
        // Only the error from the last failed sync is shown, and it is cleared on the next toggle.
        SettingsSwitchRow(
            label = stringResource(SettingsOption.SHOW_TO_OTHERS.titleRes()),
            checked = sharePosition,
            onCheckedChange = onToggle,
        )
        error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AboutSection(appVersion: String, update: UpdatePanel) {
    // The error sits above the message, and the check and install buttons both follow the shared
    // busy flag.
    SettingsSectionCard(SettingsSection.ABOUT) {
        SettingsInfoRow(label = stringResource(SettingsOption.APP_VERSION.titleRes()), value = appVersion)
        update.error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
        update.message?.let {
            Text(text = it, color = MaterialTheme.colorScheme.primary)
        }
        OutlinedButton(
            onClick = update.onCheck,
            enabled = !update.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.settings_update_check))
        }
        // The install button appears only while a newer release is held. Its label is chosen in
        // order: busy with progress above 0 shows the progress, busy at 0 shows the busy text with
        // the version name, and otherwise it shows the download text with name and code. Because
        // busy is shared, a fresh check also switches this label to its busy text.
        update.info?.let { info ->
            Button(
                onClick = { update.onInstall(info) },
                enabled = !update.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (update.busy && update.progress > 0)
                        stringResource(R.string.settings_install_update_busy_progress, update.progress)
                    else if (update.busy)
                        stringResource(R.string.settings_update_busy, info.versionName)
                    else
                        stringResource(R.string.settings_update_download, info.versionName, info.versionCode),
                )
            }
        }
    }
}

@Composable
private fun DeviceSection(
    deviceModel: String,
    androidLabel: String,
    densityDpiLabel: String,
    resolutionLabel: String,
) {
    // Only displays precomputed strings; every device read happens in SettingsScreen.
    SettingsSectionCard(SettingsSection.DEVICE) {
        SettingsInfoRow(label = stringResource(SettingsOption.DEVICE_PHONE.titleRes()), value = deviceModel)
        SettingsInfoRow(label = stringResource(SettingsOption.DEVICE_ANDROID.titleRes()), value = androidLabel)
        SettingsInfoRow(label = stringResource(SettingsOption.DEVICE_DENSITY.titleRes()), value = densityDpiLabel)
        SettingsInfoRow(label = stringResource(SettingsOption.DEVICE_RESOLUTION.titleRes()), value = resolutionLabel)
    }
}

/**
 * Shows a destructive button that opens a confirmation dialog. Deletion only runs after the user
 * types the exact word, and success closes the dialog and logs out.
 */
@Composable
private fun DeleteAccountRow(
    authRepository: AuthRepository,
    onLogout: () -> Unit,
) {
    // The open flag and the typed confirmation are saveable, so they survive recreation; busy and
    // error use remember and start over.
    var dialogOpen by rememberSaveable { mutableStateOf(false) }
    var confirmText by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    val scope = rememberCoroutineScope()

    TextButton(
        onClick = { dialogOpen = true },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = stringResource(R.string.settings_delete_account_button),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }

    if (dialogOpen) {
        // Tapping outside or pressing back is ignored while the request runs, so the dialog stays
        // up during deletion, and the cancel button is disabled for the same period.
        AlertDialog(
            onDismissRequest = { if (!busy) dialogOpen = false },
            title = { Text(stringResource(R.string.settings_delete_account_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.settings_delete_account_body))
                    Spacer(Modifier.height(12.dp))
                    // Disabled during the request, so the confirmation text cannot change while it
                    // is being sent.
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it },
                        singleLine = true,
                        enabled = !busy,
                        label = { Text(stringResource(R.string.settings_delete_account_confirm, "DELETE")) },
                    )
                    // error holds the Throwable and errorText turns it into display text; it is
                    // cleared when a new attempt starts.
                    error?.let { err ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = errorText(err),
                            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && confirmText == "DELETE",
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // The confirm button is enabled only when the text equals "DELETE"
                            // exactly, including case, so "delete" or "DELETE " keeps it disabled;
                            // the typed text is also passed to deleteAccount. On success the
                            // dialog closes before onLogout runs, and on failure it stays open
                            // with the error.
                            authRepository.deleteAccount(confirmText).fold(
                                onSuccess = {
                                    dialogOpen = false
                                    onLogout()
                                },
                                onFailure = { error = it },
                            )
                            // Reset after both outcomes, so a failed attempt can be retried.
                            busy = false
                        }
                    },
                ) {
                    Text(
                        if (busy) stringResource(R.string.settings_delete_account_busy)
                        else stringResource(R.string.settings_delete_account_button),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { dialogOpen = false },
                    enabled = !busy,
                ) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }
}
