// The start: runs the app on this machine with Robolectric as its Android host. It starts the game
// server stand-in, launches MainActivity as Android does (Application first) and reads user actions
// from a script, one a line, printing the screen's texts after each. Compiled with the tests (it
// drives the app through JUnit, Robolectric and the Compose test API); README says how to run it.
package app.valrodex.stub.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import app.valrodex.app.MainActivity
import app.valrodex.app.ui.map.NoPlayServicesLocation
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.WebViewApkSettings
import app.valrodex.stub.server.GameServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w400dp-h860dp",
    shadows = [NoPlayServicesLocation::class, WebViewApkSettings::class, PermissionRequests::class],
    instrumentedPackages = ["androidx.webkit"],
)
class Launch {
    companion object {
        private lateinit var server: GameServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = GameServer().start()
            System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
            println("server stand-in at ${server.root}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "stubs/start/example.txt")
        // The map draws every frame, so frames are run here rather than waited out.
        compose.mainClock.autoAdvance = false
        // The phone's GPS is on, as on most phones; the app still asks for the permission.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        settle()
        printScreen("start")
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            runCatching { act(verb, rest) }.onFailure { println("! $line: ${it.message?.lineSequence()?.first()}") }
            settle()
            if (verb != "print") printScreen(line)
        }
    }

    private fun act(verb: String, arg: String) {
        when (verb) {
            // A whole text first, else a part of one.
            "tap" -> listOf(false, true).map { hasText(arg, substring = it) or hasContentDescription(arg, substring = it) }
                .map { compose.onAllNodes(it) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
                ?.onFirst()?.performClick() ?: error("no '$arg' on the screen")
            "type" -> arg.split('=', limit = 2).let { (label, value) ->
                compose.onAllNodes(hasSetTextAction() and hasText(label.trim(), substring = true)).onFirst()
                    .performTextReplacement(value.trim())
            }
            "back" -> Espresso.pressBackUnconditionally()
            "wait" -> compose.waitUntil(20_000) { idle(); shows(arg) }
            "sleep" -> repeat((arg.toInt() / 128).coerceAtLeast(1)) { idle(); Thread.sleep(10) }
            // The launch intent is put back after, so the test rule still finds its activity to close.
            "link" -> compose.activity.intent.let { launch ->
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                    compose.activity, Intent(launch).setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg)),
                )
                compose.activity.intent = launch
            }
            "grant" -> grant(arg.split(' ').map { if ('.' in it) it else "android.permission.$it" })
            "location" -> arg.split(' ').map(String::toDouble).let { (lat, lng) -> moveTo(lat, lng) }
            "print" -> printScreen("print")
            "png" -> File(arg).also { it.absoluteFile.parentFile.mkdirs() }.outputStream().use {
                val window = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                println("saved $arg")
            }
            else -> error("unknown action '$verb'")
        }
    }

    /**
     * The permissions are granted; the app's open requests that ask for one of them are answered,
     * and the activity is paused and resumed as the system's permission dialog does.
     */
    private fun grant(permissions: List<String>) {
        shadowOf(compose.activity.application).grantPermissions(*permissions.toTypedArray())
        for ((code, asked) in PermissionRequests.open.filterValues { it.any(permissions::contains) }) {
            PermissionRequests.open.remove(code)
            val granted = asked.map { if (it in permissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            compose.activity.onRequestPermissionsResult(code, asked, granted.toIntArray())
        }
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    private fun moveTo(lat: Double, lng: Double) {
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    /** A few frames, with the main looper run between them. */
    private fun idle() = repeat(8) {
        compose.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Lets the app and its server calls settle: frames run until the texts stay the same a while. */
    private fun settle() {
        var last = ""
        var same = 0
        repeat(60) {
            idle()
            Thread.sleep(50)
            val now = texts().joinToString("|")
            same = if (now == last) same + 1 else 0
            if (same == 8) return
            last = now
        }
    }

    private fun shows(text: String) = texts().any { text in it }

    private fun texts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { collect(it) }

    private fun collect(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotBlank() }?.let { "[$it]" },
        ) + node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        return own + node.children.flatMap { collect(it) }
    }

    private fun printScreen(after: String) {
        println("── $after")
        println(texts().filter { it.isNotBlank() }.distinct().joinToString(" · ").ifEmpty { "(no text)" })
    }
}

/**
 * Keeps each permission request the app makes open until the script grants it, as the system's
 * dialog would (Robolectric's own shadow keeps only the last one).
 */
@Implements(Activity::class)
class PermissionRequests : ShadowActivity() {
    @Implementation
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        open[requestCode] = permissions
    }

    companion object {
        val open = linkedMapOf<Int, Array<String>>()
    }
}
