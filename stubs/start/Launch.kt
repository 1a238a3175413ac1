// The start: runs the app on this machine with Robolectric as its Android host. It starts the game
// server stand-in, launches MainActivity as Android does (Application first) and reads user actions
// from a script, one a line, printing the screen's texts after each. Compiled with the tests (it
// drives the app through JUnit, Robolectric and the Compose test API); README says how to run it.
package app.valrodex.stub.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import app.valrodex.app.MainActivity
import app.valrodex.app.ui.account.AccountTestHost
import app.valrodex.app.ui.map.NoPlayServicesLocation
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.WebViewApkSettings
import app.valrodex.stub.server.GameServer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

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

        /** The phone's connection to the server: the app reaches it through this switch (`network off|on`). */
        private lateinit var network: AccountTestHost.NetworkSwitch

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = GameServer().start()
            network = AccountTestHost.NetworkSwitch(server).apply { restore() }
            System.setProperty(ServerConfig.API_ROOT_PROPERTY, network.apiRoot)
            println("server stand-in at ${server.root}")
        }

        /** The default uncaught-exception handler that a new process has, before the app's first onCreate sets its own. */
        private var processCrashHandler: Thread.UncaughtExceptionHandler? = null

        @JvmStatic
        @BeforeClass
        fun noteCrashHandler() {
            processCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            network.cut()
            server.stop()
        }

        /**
         * Compose's frames are timed on System.nanoTime's base, as a phone's are (the app mixes the two): the
         * rule takes its clock from a test main dispatcher whose scheduler already stands at that time.
         */
        private fun <T> onPhoneClock(make: () -> T): T {
            val scheduler = TestCoroutineScheduler().apply { advanceTimeBy(System.nanoTime() / 1_000_000) }
            Dispatchers.setMain(StandardTestDispatcher(scheduler))
            try {
                return make()
            } finally {
                Dispatchers.resetMain()
            }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = onPhoneClock { createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main) }

    /** An activity the app started over MainActivity: who started it (for its result) and with what. */
    private class Opened(val controller: ActivityController<out Activity>, val caller: Activity?, val intent: Intent)

    private val opened = mutableListOf<Opened>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /** MainActivity as launched after a `restart`; null while the rule's own runs. */
    private var relaunched: ActivityController<MainActivity>? = null
    private val main: Activity get() = relaunched?.get() ?: compose.activity
    private val app get() = main.application
    private val front: Activity get() = opened.lastOrNull()?.controller?.get() ?: main
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val sensors get() = app.getSystemService(SensorManager::class.java)!!

    /** Real time less Robolectric's clock at the start (compose's frames are on real time's base). */
    private var clockBase = 0L
    private var steps = 0f
    private var webLink: String? = null
    private var playerToken: String? = null
    private var playerLobby: String? = null
    private var playerMadeLobby: String? = null

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "stubs/start/example.txt")
        // The map draws every frame, so frames are run here rather than waited out.
        compose.mainClock.autoAdvance = false
        clockBase = realMs() - SystemClock.uptimeMillis()
        // The phone's GPS is on, as on most phones; the app still asks for the permission.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Its rotation-vector sensor and step counter, which the script feeds.
        for (type in listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_COUNTER)) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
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
        // MainActivity started by a `restart` ends with the run, as the rule's own does.
        relaunched?.let { move(it.get(), Lifecycle.State.DESTROYED, it) }
    }

    private fun act(verb: String, arg: String) {
        val words = arg.split(' ').filter { it.isNotEmpty() }
        when (verb) {
            "tap" -> Regex("(.+?)(?: @(\\d+))?").matchEntire(arg)!!.destructured.let { (label, n) ->
                node(label, (n.toIntOrNull() ?: 1) - 1).also(::reveal).performClick()
            }
            "type" -> arg.split('=', limit = 2).let { (label, value) ->
                val typed = playerMadeLobby?.let { value.trim().replace("{lobby}", it) } ?: value.trim()
                compose.onAllNodes(hasSetTextAction() and hasText(label.trim(), substring = true) and inFront()).onFirst()
                    .performTextReplacement(typed)
            }
            "back" -> if (opened.isEmpty()) Espresso.pressBackUnconditionally()
                else (front as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> compose.waitUntil(20_000) { idle(); shows(arg) }
            "sleep" -> (realMs() + arg.toLong()).let { until -> while (realMs() < until) { idle(); Thread.sleep(10) } }
            "link" -> deliver(Uri.parse(arg))
            "grant", "deny" -> answer(words.map { if ('.' in it) it else "android.permission.$it" }, verb == "grant")
            // The phone's location services, from the quick settings over the app.
            "gps" -> (arg == "on").let { on ->
                gps.setLocationEnabled(on)
                app.getSystemService(LocationManager::class.java)!!.allProviders.forEach { gps.setProviderEnabled(it, on) }
                comeBack(front)
            }
            "location" -> moveTo(words.filter { it != "mock" }.map(String::toDouble), mock = "mock" in words)
            "heading" -> sense(Sensor.TYPE_ROTATION_VECTOR, facing(arg.toDouble()))
            "steps" -> sense(Sensor.TYPE_STEP_COUNTER, floatArrayOf((steps + arg.toFloat()).also { steps = it }))
            "activity" -> recognized(ACTIVITIES.getValue(arg))
            "network" -> if (arg == "on") network.restore() else network.cut()
            // The "Install unknown apps" switch for the app, turned on (or off) in the system's settings.
            "installs" -> {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(arg == "on")
                comeBack(front)
            }
            "restart" -> restart()
            "arcore" -> shadowOf(app.packageManager).run {
                setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true)
                installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
            }
            "tapmap" -> words.map(String::toDouble).let { (lat, lng) -> tapMap(lat, lng) }
            "start" -> open(Intent().setClassName(app.packageName, arg), caller = null)
            "browser" -> browse()
            "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                val texts = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull(it.extras::getCharSequence)
                println("notification: ${texts.joinToString(" · ")}${it.actions.orEmpty().joinToString("") { a -> " [${a.title}]" }}")
            }
            "notification" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == arg }?.actionIntent?.send()
                ?: error("no notification action '$arg'")
            "player" -> player(words)
            "print" -> printScreen("print")
            "png" -> File(arg).also { it.absoluteFile.parentFile.mkdirs() }.outputStream().use {
                val window = front.window.decorView
                val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                println("saved $arg")
            }
            else -> error("unknown action '$verb'")
        }
    }

    /** The [n]th node in front showing [label]: a whole text first, else a part; the lists in front are scrolled to find it. */
    private fun node(label: String, n: Int): SemanticsNodeInteraction {
        for (part in listOf(false, true)) {
            val matcher = hasText(label, substring = part) or hasContentDescription(label, substring = part)
            fun found() = compose.onAllNodes(matcher and inFront()).takeIf { it.fetchSemanticsNodes().size > n }?.get(n)
            found()?.let { return it }
            scrollUntil { found() != null }
            found()?.let { return it }
        }
        error("no '$label' on the screen")
    }

    /** Scrolls each list in front a page at a time (a lazy list composes only what it shows) until [shown] or its end. */
    private fun scrollUntil(shown: () -> Boolean) {
        val lists = compose.onAllNodes(hasScrollAction() and inFront())
        for (list in lists.fetchSemanticsNodes().indices.map(lists::get)) {
            for (page in 1..10) {
                val node = list.fetchSemanticsNode()
                val across = SemanticsProperties.HorizontalScrollAxisRange in node.config
                val axis = if (across) SemanticsProperties.HorizontalScrollAxisRange else SemanticsProperties.VerticalScrollAxisRange
                val range = node.config.getOrNull(axis)
                if (range == null || range.value() >= range.maxValue()) break
                val step = (if (across) node.size.width else node.size.height) * 0.8f
                list.performSemanticsAction(SemanticsActions.ScrollBy) { it(if (across) step else 0f, if (across) 0f else step) }
                scrolled()
                if (shown()) return
            }
        }
    }

    /** Scrolls the lists holding [node] until it is in their view (performScrollTo waits on frames that do not run here). */
    private fun reveal(node: SemanticsNodeInteraction) {
        repeat(5) {
            val target = node.fetchSemanticsNode()
            val inner = Rect(target.positionInRoot, target.size.toSize())
            val list = generateSequence(target.parent) { it.parent }.firstOrNull {
                SemanticsActions.ScrollBy in it.config && !it.boundsInRoot.let { outer -> outer.intersect(inner) == inner }
            } ?: return
            val outer = list.boundsInRoot
            val dx = minOf(0f, inner.left - outer.left) + maxOf(0f, inner.right - outer.right)
            val dy = minOf(0f, inner.top - outer.top) + maxOf(0f, inner.bottom - outer.bottom)
            list.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy)
            scrolled()
        }
    }

    /** Frames and their real time for a scroll to animate to its end (a touch while it runs would only stop it). */
    private fun scrolled() = repeat(30) {
        idle()
        Thread.sleep(20)
    }

    /**
     * The permissions are granted (or refused); the app's open requests that ask for one of them are
     * answered with what is granted, and the asking activity (else the one in front, back from the
     * system's settings) is paused and resumed as the system's permission dialog does.
     */
    private fun answer(permissions: List<String>, grant: Boolean) {
        if (grant) shadowOf(app).grantPermissions(*permissions.toTypedArray())
        val asking = PermissionRequests.open.filterValues { it.second.any(permissions::contains) }
        check(grant || asking.isNotEmpty()) { "the app asks for none of them" }
        for ((code, request) in asking) {
            val (activity, asked) = request
            PermissionRequests.open.remove(code)
            activity.onRequestPermissionsResult(code, asked, asked.map(activity::checkSelfPermission).toIntArray())
        }
        (asking.values.map { it.first } + front).distinct().forEach(::comeBack)
    }

    /** The activity is paused and resumed, as when the system's settings or dialog over it close. */
    private fun comeBack(activity: Activity) {
        move(activity, Lifecycle.State.STARTED)
        move(activity, Lifecycle.State.RESUMED)
    }

    /** A GPS fix: `lat lng [speed m/s [bearing °]]`, stamped with the phone's clocks; `mock` marks it as from a mock provider. */
    private fun moveTo(v: List<Double>, mock: Boolean) {
        idle()
        gps.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = v[0]
                longitude = v[1]
                accuracy = 5f
                v.getOrNull(2)?.let { speed = it.toFloat() }
                v.getOrNull(3)?.let {
                    bearing = it.toFloat()
                    bearingAccuracyDegrees = 10f
                }
                isMock = mock
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    private fun sense(type: Int, values: FloatArray) = sensors.getDefaultSensor(type)!!.let { sensor ->
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(sensors).sendSensorEventToListeners(event, sensor)
    }

    /** The rotation vector of a phone held up before the eyes (80° from flat), its camera toward [deg] from north. */
    private fun facing(deg: Double): FloatArray {
        val h = Math.toRadians(deg) / 2
        val t = Math.toRadians(80.0) / 2
        return doubleArrayOf(cos(h) * sin(t), -sin(h) * sin(t), -sin(h) * cos(t), cos(h) * cos(t)).map { it.toFloat() }.toFloatArray()
    }

    /** An activity-recognition result, delivered as Play services would to the receivers the app registered for its updates. */
    private fun recognized(type: Int) {
        val result = ActivityRecognitionResult(DetectedActivity(type, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
            .filter { it.endsWith(".ACTIVITY_UPDATE") }.distinct()
            .forEach { app.sendBroadcast(Intent(it).setPackage(app.packageName).putExtra(ACTIVITY_RESULT, result)) }
    }

    /** A finger's tap on the map at that place: down and up at its pixel, through the window. */
    private fun tapMap(lat: Double, lng: Double) {
        val map = views(front.window.decorView).filterIsInstance<MapView>().firstOrNull() ?: error("no map on the screen")
        val at = map.mapboxMap.pixelForCoordinate(Point.fromLngLat(lng, lat))
        check(at.x in 0.0..map.width.toDouble() && at.y in 0.0..map.height.toDouble()) { "that place is outside the map's view" }
        val origin = IntArray(2).also(map::getLocationInWindow)
        val (x, y) = (at.x + origin[0]).toFloat() to (at.y + origin[1]).toFloat()
        val t = SystemClock.uptimeMillis()
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 60L)) {
            map.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        }
    }

    /** The web link the app opened last, in a browser: http redirects are followed, and the app link it ends at is opened. */
    private fun browse() {
        var url = webLink ?: error("the app opened no web link")
        while (url.startsWith("http")) {
            val http = URL(url).openConnection() as HttpURLConnection
            http.instanceFollowRedirects = false
            println("browser: ${http.responseCode} $url")
            val next = http.getHeaderField("Location")
            http.disconnect()
            url = URI(url).resolve(next ?: return).toString()
        }
        open(Intent(Intent.ACTION_VIEW, Uri.parse(url)), caller = null)
    }

    /**
     * The second player, through the server's API: `<email> <password>` signs up (or in), `lobby [route]`,
     * `join [code]`, `at <lat> <lng>`.
     */
    private fun player(words: List<String>) {
        fun lobby(reply: JsonObject) = reply["lobby"]!!.jsonObject["code"]!!.jsonPrimitive.content.also { playerLobby = it }
        when (words[0]) {
            "lobby" -> {
                val route = words.getOrNull(1)?.let { mapOf("routeId" to it) }.orEmpty()
                println("player's lobby: " + lobby(api("POST", "coop/lobbies", route)).also { playerMadeLobby = it })
            }
            "join" -> {
                val code = words.getOrNull(1)
                    ?: synchronized(server.state) { server.state.lobbies.values.last { it.status == "open" }.code }
                println("player joined: " + lobby(api("POST", "coop/lobbies/$code/join")))
            }
            "at" -> {
                val at = mapOf("lat" to words[1].toDouble(), "lng" to words[2].toDouble())
                api("POST", "presence", at)
                playerLobby?.let { api("POST", "coop/lobbies/$it/position", at) }
            }
            else -> {
                val login = mapOf("email" to words[0], "password" to words[1])
                playerToken = null
                val session = runCatching { api("POST", "auth/register", login) }.getOrElse { api("POST", "auth/login", login) }
                playerToken = session["accessToken"]!!.jsonPrimitive.content
                val name = words[0].substringBefore('@')
                val profile = api("PUT", "me/profile", mapOf("displayName" to name, "gender" to "female", "avatarId" to "humanoid_v1"))
                api("PUT", "me/visibility", mapOf("sharePosition" to true))
                println("player: $name#${profile["profile"]?.jsonObject?.get("tag")?.jsonPrimitive?.content}")
            }
        }
    }

    private fun api(method: String, path: String, body: Map<String, Any> = emptyMap()): JsonObject {
        val http = URL(server.apiRoot + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("Content-Type", "application/json")
        playerToken?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        http.doOutput = true
        http.outputStream.use { out ->
            val json = body.mapValues { (_, v) ->
                when (v) {
                    is Number -> JsonPrimitive(v)
                    is Boolean -> JsonPrimitive(v)
                    else -> JsonPrimitive("$v")
                }
            }
            out.write(JsonObject(json).toString().toByteArray())
        }
        val text = (if (http.responseCode < 400) http.inputStream else http.errorStream).use { it.readBytes().decodeToString() }
        check(http.responseCode < 400) { "player $method $path: ${http.responseCode} $text" }
        return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
    }

    /** An activity started by the app or the script: the app's own come to the front, others are printed. */
    private fun open(intent: Intent, caller: Activity?) {
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
        when (target?.name) {
            null -> {
                val shown = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
                println("→ another app: ${shown.action} ${shown.dataString ?: shown.getStringExtra(Intent.EXTRA_TEXT).orEmpty()}")
                if (shown.action == Intent.ACTION_VIEW && shown.scheme?.startsWith("http") == true) webLink = shown.dataString
            }
            MainActivity::class.java.name -> deliver(intent.data ?: return)
            else -> {
                val under = front
                move(under, Lifecycle.State.STARTED)
                val activity = Class.forName(target.name).asSubclass(Activity::class.java)
                opened += Opened(Robolectric.buildActivity(activity, intent).setup(), caller, intent)
                move(under, Lifecycle.State.CREATED)
            }
        }
    }

    /** A link to the running MainActivity; the launch intent is put back after, so the test rule still finds its activity to close. */
    private fun deliver(link: Uri) = main.intent.let { launch ->
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, Intent(launch).setAction(Intent.ACTION_VIEW).setData(link))
        main.intent = launch
    }

    /**
     * The app is closed and opened again: its activities and services end, then Android starts it anew, a new
     * Application (on the same files) first and then MainActivity. The server stand-in keeps its state.
     */
    private fun restart() {
        val old = app
        val files = old.baseContext
        opened.reversed().forEach { move(it.controller.get(), Lifecycle.State.DESTROYED, it.controller) }
        opened.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        PermissionRequests.open.clear()
        move(main, Lifecycle.State.DESTROYED)
        val fresh = old.javaClass.getDeclaredConstructor().newInstance()
        ReflectionHelpers.callInstanceMethod<Unit>(fresh, "attach", ClassParameter.from(Context::class.java, files))
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(files, "mPackageInfo"), "mApplication", fresh)
        ReflectionHelpers.setField(files, "mOuterContext", fresh)
        RuntimeEnvironment.application = fresh
        // A new process: the old app's crash handler is not there for the new one to hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(processCrashHandler)
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(fresh)
        relaunched = Robolectric.buildActivity(MainActivity::class.java, Intent.makeMainActivity(ComponentName(fresh, MainActivity::class.java))).setup()
    }

    /** Moves MainActivity or one the app opened to [state], as Android does when another covers it, it comes back or ends. */
    private fun move(
        activity: Activity,
        state: Lifecycle.State,
        controller: ActivityController<out Activity>? = opened.firstOrNull { it.controller.get() === activity }?.controller
            ?: relaunched?.takeIf { it.get() === activity },
    ) {
        if (controller == null) {
            compose.activityRule.scenario.moveToState(state)
            return
        }
        val now = (activity as ComponentActivity).lifecycle.currentState
        if (now == Lifecycle.State.RESUMED && state < now) controller.pause()
        if (now >= Lifecycle.State.STARTED && state < Lifecycle.State.STARTED) controller.stop()
        if (now == Lifecycle.State.CREATED && state > now) controller.restart()
        if (now < Lifecycle.State.RESUMED && state == Lifecycle.State.RESUMED) controller.resume()
        if (state == Lifecycle.State.DESTROYED) controller.destroy()
    }

    /** What Android does for the app: activities and services it started run, and a finished activity's result goes back. */
    private fun follow() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, 0)
        }
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
        generateSequence { shadow.nextStartedActivity }.forEach { open(it, front) }
        for (done in opened.filter { it.controller.get().isFinishing }) {
            val activity = done.controller.get()
            move(activity, Lifecycle.State.STARTED)
            val result = shadowOf(activity)
            done.caller?.let { runCatching { shadowOf(it).receiveResult(done.intent, result.resultCode, result.resultIntent) } }
            opened.remove(done)
            move(front, Lifecycle.State.RESUMED)
            move(activity, Lifecycle.State.DESTROYED, done.controller)
        }
    }

    private fun realMs() = System.nanoTime() / 1_000_000

    /**
     * The host's clocks (Robolectric's SystemClock and main looper, compose's frame clock) are run up
     * to real time, as a phone's run: frames of at least 16 ms, larger steps when the host lags.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() {
        for (i in 1..8) {
            // Each clock is read, not counted: frames round up, and Robolectric's clock also moves on its own.
            val behind = realMs() - clockBase - SystemClock.uptimeMillis()
            val framesBehind = realMs() - compose.mainClock.currentTime
            if (behind < 16 && framesBehind < 16) break
            if (framesBehind >= 16) compose.mainClock.advanceTimeBy((framesBehind / 4).coerceAtLeast(16))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (behind < 16) 0 else (behind / 4).coerceAtLeast(16)))
        }
        // Robolectric's windows have no surface, so they are never drawn, and a compose window (a dialog's) that
        // waits for its draw to measure and lay out would wait forever: frames do that part of the draw here.
        windows().flatMap(::views).filterIsInstance<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }
            .forEach { it.measureAndLayoutForTest() }
        follow()
    }

    /** Lets the app and its server calls settle: frames run until the texts stay the same a second (a screen's transition lasts 0.7 s). */
    private fun settle() {
        var last = ""
        var since = realMs()
        repeat(60) {
            idle()
            Thread.sleep(50)
            val now = texts().joinToString("|")
            if (now != last) since = realMs() else if (realMs() - since >= 1000) return
            last = now
        }
    }

    private fun shows(text: String) = texts().any { text in it }

    /** The root views of every window: the activities', their dialogs' and popups'. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }

    /** The compose roots of the activity in front: its window's, its dialogs' and popups'. */
    private fun frontRoots(): List<SemanticsNode> = windows().flatMap(::views).filterIsInstance<ViewRootForTest>()
        .filter { activityOf(it.view.context) === front }.map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun inFront(): SemanticsMatcher {
        val ids = frontRoots().flatMap(::tree).map { it.id }.toSet()
        return SemanticsMatcher("in front") { it.id in ids }
    }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private tailrec fun activityOf(context: Context?): Activity? =
        if (context is Activity || context !is ContextWrapper) context as? Activity else activityOf(context.baseContext)

    private fun texts(): List<String> = frontRoots().flatMap(::tree).flatMap { node ->
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotBlank() }?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
    }

    private fun printScreen(after: String) {
        println("── $after")
        println(texts().filter { it.isNotBlank() }.distinct().joinToString(" · ").ifEmpty { "(no text)" })
    }
}

private const val ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"
private val ACTIVITIES = mapOf(
    "walking" to DetectedActivity.WALKING, "running" to DetectedActivity.RUNNING, "bicycle" to DetectedActivity.ON_BICYCLE,
    "vehicle" to DetectedActivity.IN_VEHICLE, "still" to DetectedActivity.STILL,
)

/**
 * Keeps each permission request the app makes open, with the activity that asked, until the script
 * answers it, as the system's dialog would (Robolectric's own shadow keeps only the last one).
 */
@Implements(Activity::class)
class PermissionRequests : ShadowActivity() {
    @Implementation
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        open[requestCode] = realActivity to permissions
    }

    companion object {
        val open = linkedMapOf<Int, Pair<Activity, Array<String>>>()
    }
}
