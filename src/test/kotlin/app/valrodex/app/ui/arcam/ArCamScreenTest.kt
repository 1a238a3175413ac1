/*
 * Opens the 2D AR camera through the same entry path the map uses, feeds it a GPS fix and phone
 * orientation, then checks what it draws, what its HUD says and how its fly-in and fly-out run.
 * openCamera asks ArMapEntry for a launch plan, hosts ArCamHandoverHost, and turns off the main
 * clock's auto-advance, so every animation moves only when a test advances the clock. faceHeading
 * sends rotation-vector events through the shadow SensorManager, and markerOnScreen locates the
 * find's marker by its pixel colours. fix and finds are compose state, so a test can change them
 * after setContent and the host recomposes; session, collected and closed record what the host
 * reports back.
 */
package app.valrodex.app.ui.arcam

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ui.map.MapPuckSession
import app.valrodex.app.ui.map.arcore.ArMapEntry
import app.valrodex.app.ui.map.arcore.PossessionPlan
import app.valrodex.ar.createDefaultArExperience
import app.valrodex.ar.ui.ArQualityChip
import app.valrodex.ar.ui.ArQualityLevel
import app.valrodex.ar.ui.ArQualityValue
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.PointDto
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The 2D AR camera as the map hosts it when ARCore is unavailable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w720dp-h1280dp-mdpi")
class ArCamScreenTest {
    /**
     * Not a rule by itself: the chain below wraps it, so the package-manager registration runs
     * before this rule launches its activity.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Adds ComponentActivity to the shadow package manager before the compose rule launches
        // it, so Robolectric can resolve that activity.
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The player's position: findAt places finds relative to it, and openCamera puts the fix here.
     */
    private val lat = 52.2297
    private val lng = 21.0122
    /**
     * Holds the possession and release progress that the fly-in test reads while the animation
     * runs.
     */
    private val session = MapPuckSession()
    private val collected = mutableListOf<String>()
    /**
     * Counts onClosed calls; the close test expects 0 halfway through the release flight and 1
     * once it has ended.
     */
    private var closed = 0
    /**
     * Kept in compose state so that assigning a new fix after setContent recomposes the host; the
     * HUD test turns the player this way.
     */
    private var fix by mutableStateOf<ArCamFix?>(null)
    private var finds by mutableStateOf(emptyList<PointDto>())

    @Before
    fun setUp() {
        // Grants the camera permission before each test, so the camera screen opens with it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a rotation-vector sensor; without it getDefaultSensor in faceHeading returns
        // null and the !! there throws.
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    }

    /** A find [meters] away at [bearingDeg] from the player. */
    private fun findAt(bearingDeg: Double, meters: Double) = PointDto(
        id = "find-1", name = "Old well", kind = "collectible",
        lat = lat + meters * cos(bearingDeg * PI / 180) / ArCamScene.METERS_PER_DEG_LAT,
        lng = lng + meters * sin(bearingDeg * PI / 180) / (ArCamScene.METERS_PER_DEG_LAT * cos(lat * PI / 180)),
    )

    /** Opens the camera the way the map does when ARCore is unavailable, past the hand-over. */
    private fun openCamera(headingDeg: Double = 0.0, speedMps: Double = 0.0, advanceMs: Long = PossessionTimeline.DURATION_MS + 100) {
        // The fix stands exactly at the player's position, so finds placed with findAt are
        // measured from this point.
        fix = ArCamFix(lng = lng, lat = lat, headingDeg = headingDeg, speedMps = speedMps)
        val experience = createDefaultArExperience()
        // open is true only when the returned plan is CAMERA_2D; with any other plan the host is
        // composed closed.
        val launch = ArMapEntry.open(
            app, experience, arSupported = experience.isAvailable(app), collectibles = finds,
            collectedFindIds = emptySet(), routeStarts = emptyList(), activeRoute = null,
            completedStopPointIds = emptySet(), nextStopPointId = null, fromLat = lat, fromLng = lng,
            nearbyRouteStops = emptyList(), appearance = CharacterAppearance.default, darkUi = false,
            minimapExpanded = false, soundEnabled = true, vibrationEnabled = true,
        )
        val open = launch.plan == PossessionPlan.CAMERA_2D
        // With auto-advance off the possession animation is frozen between clock steps, which lets
        // the fly-in test stop it at a quarter of its length.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            // finds is read inside the content lambda, so reassigning it rebuilds the targets; the
            // collect test moves the find closer this way.
            ArCamHandoverHost(
                open = open,
                session = session,
                mapCamera = { PossessionFlight.Camera(zoom = 16.0, pitch = 30.0, bearing = 10.0) },
                fix = fix,
                targets = buildArCamTargets(emptyList(), finds, emptySet(), emptySet(), null, emptyList()),
                routeName = null,
                appearance = CharacterAppearance.default,
                gpsChip = ArQualityChip(ArQualityLevel.GOOD, ArQualityValue.Meters(4)),
                onCollect = { collected += it },
                onClosed = { closed++ },
            )
        }
        // The default step is DURATION_MS + 100, just past the end of the possession timeline, so
        // "Camera view" is on screen when this returns.
        compose.mainClock.advanceTimeBy(advanceMs)
    }

    /** The phone held upright with its back camera facing [headingDeg]. */
    private fun faceHeading(headingDeg: Double) {
        // half is -heading/2 in radians; the quaternion (x, y, z, w) = (cos·√½, sin·√½, sin·√½,
        // cos·√½) is a 90° tilt about x followed by a turn of -heading about the vertical axis, so
        // heading 0 gives (0.707, 0, 0, 0.707).
        val half = -headingDeg * PI / 360
        val a = sqrt(0.5)
        val q = floatArrayOf((cos(half) * a).toFloat(), (sin(half) * a).toFloat(), (sin(half) * a).toFloat(), (cos(half) * a).toFloat())
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
                .setValues(q)
                .setTimestamp(System.nanoTime())
                .build(),
        )
        // Gives the screen 100 ms of clock to take in the new orientation and redraw before the
        // caller looks at it.
        compose.mainClock.advanceTimeBy(100)
    }

    /** The screen as drawn: the compose content view rendered into a bitmap. */
    private fun screenshot(): Bitmap {
        // Draws the whole window's decor view, so the pixel checks need the NATIVE graphics mode
        // that the projection test is annotated with.
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Centre x and lowest row of the find's marker pixels on screen, or null when none show. */
    private fun markerOnScreen(): Triple<Float, Int, Int>? {
        // Each marker part counts in three shades: its base colour, the lightened top and the
        // darkened side; alpha is masked off, so only RGB has to match.
        val colors = arCamMarkerModel(ArCamTargetKind.FIND).flatMap {
            listOf(it.colorHex, ArCamScene.lighten(it.colorHex, ArCamScene.TOP_LIGHTEN), ArCamScene.darken(it.colorHex, ArCamScene.SIDE_DARKEN))
        }.map { android.graphics.Color.parseColor(it) and 0xFFFFFF }.toSet()
        val image = screenshot()
        var sumX = 0L
        var count = 0
        var bottom = -1
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        // The x of each matching pixel is i % width and its row is i / width; for a 720-wide
        // image, index 1450 is x 10 on row 2, and bottom keeps the largest row seen.
        pixels.forEachIndexed { i, argb ->
            if (argb and 0xFFFFFF in colors) { sumX += i % image.width; count++; bottom = maxOf(bottom, i / image.width) }
        }
        // Below 20 matching pixels the marker counts as not drawn; the third value is the bitmap
        // width, which the caller projects against.
        return if (count < 20) null else Triple(sumX.toFloat() / count, bottom, image.width)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun findIsProjectedAtItsBearingAndDistance() {
        finds = listOf(findAt(bearingDeg = 12.0, meters = 10.0))
        openCamera()
        compose.onNodeWithText("Camera view").assertExists()
        // Window height in pixels, taken before turning; the vertical projection below scales
        // against it.
        val heightPx = screenshot().height
        faceHeading(0.0)
        val (x, bottom, width) = checkNotNull(markerOnScreen()) { "the find is not drawn" }
        // Pinhole projection of the find's ground point: 12° right of the view axis, 10 m ahead.
        val tanV = tan(ArCamScene.DEFAULT_VERTICAL_FOV_DEG / 2 * PI / 180)
        // The horizontal half-angle tangent follows from the vertical one and the aspect ratio,
        // because both share the same focal length in pixels.
        val tanH = tanV * width / heightPx
        // Forward distance along the view axis: 10 × cos 12° ≈ 9.78 m.
        val ahead = 10.0 * cos(12 * PI / 180)
        // Tolerance of 4 % of the width, about 29 px on this 720 px window.
        assertEquals(width / 2.0 * (1 + tan(12 * PI / 180) / tanH), x.toDouble(), width * 0.04)
        // The marker's base is EYE_HEIGHT_M below eye level at 9.78 m ahead, so it sits below
        // centre by that height ratio over tanV, in half-screens.
        assertEquals(heightPx / 2.0 * (1 + ArCamScene.EYE_HEIGHT_M / ahead / tanV), bottom.toDouble(), heightPx * 0.04)
        // Turned to face 24° right, the find stands as far left of the centre.
        faceHeading(24.0)
        // The find now lies 12° left of the axis (12 − 24), a mirror of before, so its x should be
        // width − x.
        val (xLeft) = checkNotNull(markerOnScreen())
        assertEquals(width - x.toDouble(), xLeft.toDouble(), width * 0.04)
        // Facing east it is out of view.
        faceHeading(90.0)
        // At heading 90 the find is 78° left of the axis, and no marker pixels may show.
        assertEquals(null, markerOnScreen())
    }

    @Test
    fun hudShowsDistanceAndHeading() {
        // Due north at 30 m, so the HUD distance is a whole 30 m.
        finds = listOf(findAt(bearingDeg = 0.0, meters = 30.0))
        openCamera(headingDeg = 90.0, speedMps = 1.2)
        compose.onNodeWithText("30 m").assertExists()
        compose.onNodeWithText("Find · 30 m away").assertExists()
        // "E" comes from the fix heading of 90, not from the sensor, which no event has set in
        // this test.
        compose.onNodeWithText("E").assertExists()
        // Walking away from it: the arrow turns and the HUD says it is behind.
        fix = ArCamFix(lng = lng, lat = lat, headingDeg = 180.0, speedMps = 1.2)
        // One 100 ms step is enough for the new fix to recompose the HUD.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("S").assertExists()
        compose.onNodeWithText("It is behind you. Turn around.").assertExists()
    }

    @Test
    fun collectIsOfferedOnlyNearTheFind() {
        // 50 m away, where Collect is not offered; at 6 m it must be.
        finds = listOf(findAt(bearingDeg = 40.0, meters = 50.0))
        openCamera()
        compose.onNodeWithText("Collect").assertDoesNotExist()
        finds = listOf(findAt(bearingDeg = 40.0, meters = 6.0))
        compose.mainClock.advanceTimeBy(100)
        // Collect hands the find's id to onCollect, which records it in collected.
        compose.onNodeWithText("Collect").performClick()
        assertEquals(listOf("find-1"), collected)
    }

    @Test
    fun possessionFliesInAndCloseReturnsToTheMapWithTheReleaseFlight() {
        finds = listOf(findAt(bearingDeg = 0.0, meters = 30.0))
        // Stops at a quarter of the possession timeline, while the map camera is still diving.
        openCamera(advanceMs = PossessionTimeline.DURATION_MS / 4)
        // Mid-dive: the map camera flies from where it was, the camera view is not there yet.
        assertEquals(PossessionFlight.Camera(16.0, 30.0, 10.0), session.possessionFrom)
        assertTrue(session.possessionProgress > 0.2 && session.possessionProgress < 0.8)
        compose.onNodeWithText("Camera view").assertDoesNotExist()
        // A full duration more carries it well past the end, where the progress is exactly 1.
        compose.mainClock.advanceTimeBy(PossessionTimeline.DURATION_MS)
        compose.onNodeWithText("Camera view").assertExists()
        assertEquals(1.0, session.possessionProgress, 0.0)
        compose.onNodeWithContentDescription("Close camera").performClick()
        // Close starts the release flight; halfway through it the camera view is already gone.
        compose.mainClock.advanceTimeBy(ReleaseFlight.DURATION_MS / 2L)
        compose.onNodeWithText("Camera view").assertDoesNotExist()
        // Possession progress turns NaN once the release has started.
        assertTrue(session.possessionProgress.isNaN())
        assertTrue(session.releaseProgress > 0.2 && session.releaseProgress < 0.8)
        assertEquals(PossessionFlight.Camera(16.0, 30.0, 10.0), session.releaseFrom)
        assertEquals(0, closed)
        compose.mainClock.advanceTimeBy(ReleaseFlight.DURATION_MS.toLong())
        assertTrue(session.releaseProgress.isNaN())
        // onClosed fires only after the release flight has run its full length.
        assertEquals(1, closed)
    }
}
