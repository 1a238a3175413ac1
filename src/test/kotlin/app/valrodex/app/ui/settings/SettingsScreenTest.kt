/*
 * Drives SettingsScreen one section at a time against a GameServer reached through a network
 * switch, with a newly registered account for each test. showSettings composes the screen and
 * opens a section by its title. tap and button find controls by text and scroll them into view,
 * and startedActivity reads the intents the screen launched from Robolectric's queue. The tests
 * cover password change, log-out and account deletion, stored theme and language, the map light
 * preset, and position sharing with rollback when the request fails. They also cover permission
 * shortcuts, the update download and installer hand-off, and the device summary.
 */
package app.valrodex.app.ui.settings

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import app.valrodex.app.ui.account.AccountTestHost
import app.valrodex.app.ui.account.AccountTestHost.waitFor
import app.valrodex.app.ui.account.AccountTestHost.waitForText
import app.valrodex.app.ui.map.effectiveMapLightPreset
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings jobs, through SettingsScreen and the app's repositories, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = AccountTestHost.rules(compose)

    private val server = GameServer().start()
    /**
     * The switch is opened before the container is built, so the container's calls run through
     * network.apiRoot and cut() can take the server away mid-test.
     */
    private val network = AccountTestHost.NetworkSwitch(server).apply { restore() }
    private lateinit var container: AppContainer
    private lateinit var session: SessionSnapshot
    /**
     * Counts onLogout calls. Both a plain log-out and an account deletion raise it.
     */
    private var logouts = 0

    @Before
    fun setUp() {
        container = AccountTestHost.container(server, network.apiRoot)
        // Each test instance starts its own server, so registering the same email every time does
        // not clash.
        session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        // AppPrefs is initialised with the application before any screen reads or writes it.
        AppPrefs.init(AccountTestHost.app)
    }

    @After
    fun tearDown() {
        // AppPrefs lives as long as the test JVM: put back the defaults the other tests expect.
        AppPrefs.updateAppLanguage(AppPrefs.LANG_SYSTEM)
        AppPrefs.updateUiThemeMode(AppPrefs.THEME_MATCH_MAP)
        AppPrefs.updateMapTheme(AppPrefs.MAP_THEME_AUTO)
        AppPrefs.updateMapTimeOfDay(AppPrefs.TIME_AUTO)
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        network.cut()
        server.stop()
    }

    private fun showSettings(open: String) {
        compose.setContent {
            SettingsScreen(
                session = session,
                authRepository = container.authRepository,
                progressRepository = container.progressRepository,
                userSettingsStore = container.userSettingsStore,
                onBack = {},
                onLogout = { logouts++ },
                onOpenGuestUpgrade = {},
            )
        }
        // The section opens right after composing, so each test starts inside it.
        tap(open)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * When the same text appears twice, onLast picks the later node, such as the dialog's Delete
     * account over the screen's. Dialog buttons are clicked without scrolling.
     */
    private fun button(text: String, inDialog: Boolean = false) =
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().let { if (inDialog) it else it.performScrollTo() }

    /**
     * Robolectric hands out each started intent once. Each call therefore returns the next intent,
     * or null when none is left.
     */
    private fun startedActivity(): Intent? = shadowOf(AccountTestHost.app).nextStartedActivity

    @Test
    fun changingThePasswordChecksTheRepeatAndThenSignsInWithTheNewOne() {
        showSettings("Account and sign-in")
        compose.onNodeWithText("Current password").performTextInput("walk-the-city")
        compose.onNodeWithText("New password").performTextInput("city-at-night")
        compose.onNodeWithText("Repeat new password").performTextInput("city-at-noon")
        button("Change password").performClick()
        // The mismatch is reported on the screen after the button is pressed.
        compose.onNodeWithText("The new passwords do not match.").assertExists()

        compose.onNodeWithText("Repeat new password").performTextClearance()
        compose.onNodeWithText("Repeat new password").performTextInput("city-at-night")
        button("Change password").performClick()
        compose.waitForText("Password changed.")

        // Logging out and back in with the new password shows that the server stored it.
        runBlocking {
            container.authRepository.logout()
            assertTrue(container.authRepository.login("ola@example.com", "city-at-night").isSuccess)
        }
    }

    @Test
    fun logoutAndDeletingTheAccountAfterTypingDelete() {
        showSettings("Account and sign-in")
        button("Log out").performClick()
        assertEquals(1, logouts)

        button("Delete account").performClick()
        compose.onNodeWithText("Type DELETE to confirm").performTextInput("DELETE")
        // Once DELETE has been typed, the dialog's button deletes the account. The screen then
        // calls onLogout a second time, so the count becomes 2.
        button("Delete account", inDialog = true).performClick()
        compose.waitFor { logouts == 2 }
        assertFalse(session.userId in server.state.accounts)
    }

    @Test
    fun themeAndLanguageAreStoredForTheNextStart() {
        showSettings("Look and language")
        tap("Dark")
        assertEquals(AppPrefs.THEME_DARK, AppPrefs.uiThemeMode)
        tap("Polski")
        assertEquals("pl", AppPrefs.appLanguageTag())
    }

    @Test
    fun mapThemeAndTimeOfDayReachTheMapsLightPreset() {
        showSettings("Time of day")
        tap("Dusk")
        compose.onNodeWithContentDescription("Back").performClick()
        // A fixed position and the current time are passed to effectiveMapLightPreset. With the
        // time of day set to Dusk, the result is dusk.
        assertEquals("dusk", effectiveMapLightPreset(52.24, 21.01, System.currentTimeMillis()))

        tap("Map theme")
        tap("Night")
        // The Night map theme gives night even though Dusk is still the chosen time of day.
        assertEquals("night", effectiveMapLightPreset(52.24, 21.01, System.currentTimeMillis()))
    }

    @Test
    fun sharingThePositionReachesTheServerAndRevertsWhenItFails() {
        // This device last had sharing on; the screen takes the server's value (off) when it opens.
        container.userSettingsStore.setSharePosition(true)
        showSettings("Visibility")
        compose.waitFor { !container.userSettingsStore.current().sharePosition }
        tap("Show me to other players")
        // Turning sharing on reaches the server's account record, and the local store keeps it on.
        compose.waitFor { server.state.accounts.getValue(session.userId).sharePosition }
        assertTrue(container.userSettingsStore.current().sharePosition)

        // With the network cut, the second tap's change does not reach the server. The local value
        // ends up on again, and the server still holds on.
        network.cut()
        tap("Show me to other players")
        compose.waitFor { container.userSettingsStore.current().sharePosition }
        compose.onNodeWithText("Show me to other players").assertExists()
        assertTrue(server.state.accounts.getValue(session.userId).sharePosition)
    }

    @Test
    fun thePermissionFixesOpenTheirSystemScreens() {
        showSettings("Permissions")
        // Waits until the screen reports a permission needing attention before tapping its fix
        // buttons.
        compose.waitForText("Permissions need attention", substring = true)
        button("Open location settings").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivity()?.action)
        button("Open app settings").performClick()
        val appSettings = startedActivity()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings?.action)
        // The app details screen is opened for this package through a package: URI.
        assertEquals("package:${AccountTestHost.app.packageName}", appSettings?.data.toString())
    }

    @Test
    fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        showSettings("About")
        button("Check for updates").performClick()
        // The server offers version 0.121.0 as an available update.
        compose.waitForText("Version 0.121.0 is available.")

        // With install permission refused, the screen asks for it and opens the unknown-sources
        // settings page.
        shadowOf(AccountTestHost.app.packageManager).setCanRequestPackageInstalls(false)
        button("Download and install").performClick()
        compose.waitForText("Allow this app to install updates, then tap install again.")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivity()?.action)

        shadowOf(AccountTestHost.app.packageManager).setCanRequestPackageInstalls(true)
        button("Download and install").performClick()
        var installer: Intent? = null
        // Keeps the first intent started after the tap; once the download finishes, that intent is
        // the installer's.
        compose.waitFor { startedActivity()?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer?.action)
        assertEquals("application/vnd.android.package-archive", installer?.type)
        // The APK is shared through the app's FileProvider from the cache's updates folder. The
        // bytes on disk must equal the release bytes the server holds.
        assertEquals("content://app.valrodex.app.fileprovider/updates/valrodex-0.121.0.apk", installer?.data.toString())
        val apk = File(AccountTestHost.app.cacheDir, "updates/valrodex-0.121.0.apk")
        assertArrayEquals(server.state.releaseBytes, apk.readBytes())
    }

    @Test
    fun theDeviceSectionDescribesThePhone() {
        showSettings("Device")
        // Robolectric fills Build with the values of its emulated device, and the section shows
        // them.
        compose.onNodeWithText("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").assertExists()
        compose.onNodeWithText(Build.MODEL, substring = true).assertExists()
        compose.onNodeWithText("dpi", substring = true).assertExists()
    }
}
