package app.valrodex.app.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** The test's application context. */
fun testApp(): Application = ApplicationProvider.getApplicationContext()

/** Points the app at [server] and builds the app's container as the application does. */
fun containerFor(server: GameServer): AppContainer {
    System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
    return AppContainer(testApp(), CrashReportStore(testApp()))
}

/** Grants location and gives the device's GPS a fresh fix at [lat], [lng]. */
fun fakeLocation(lat: Double, lng: Double) {
    shadowOf(testApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = testApp().getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
        },
    )
}

/**
 * A compose rule whose host activity is first made known to the package manager: the app's
 * manifest does not declare the plain ComponentActivity the rule launches.
 */
fun composeRuleChain(compose: TestRule = createComposeRule()): RuleChain =
    RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            shadowOf(testApp().packageManager).addActivityIfNotPresent(ComponentName(testApp(), ComponentActivity::class.java))
        }
    }).around(compose)
