/*
 * Drives the character puck layer on an off-screen MapView. The own puck's appearance, position,
 * heading, walking, emote and visibility are set through the layer, and frames are drawn onto a
 * blank Canvas. The puck's slot is then read back for its model, clip, heading and projection
 * matrix. A travel-mode change replaces the slot, so it is fetched again from poseSink after
 * refresh.
 */
package app.valrodex.puck3d

import android.app.Application
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CharacterPucksLayerTest {
    private val lng = 21.012
    private val lat = 52.229

    private fun mapAt(lng: Double, lat: Double): MapView =
        MapView(ApplicationProvider.getApplicationContext()).apply {
            // A fixed 1080 × 1920 layout gives the map a size to project into, and the camera
            // centre is the point the puck is placed on.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
            mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(18.0).build())
        }

    private fun frames(view: MapView, count: Int) = repeat(count) {
        // Each frame draws onto an unbacked Canvas and then sleeps 16 ms, so animation time
        // advances in real time.
        view.draw(Canvas())
        Thread.sleep(16)
    }

    /** Model origin of [slot] in normalized device coordinates. */
    private fun ndc(slot: PuckSlot): Pair<Float, Float> {
        val m = slot.mvpBase
        // The model origin (0, 0, 0, 1) maps to the matrix's last column, m[12..15] in
        // column-major order. Dividing x and y by w gives its NDC position, where (0, 0) is the
        // screen centre.
        return (m[12] / m[15]) to (m[13] / m[15])
    }

    @Test
    fun ownPuckWalksIdlesEmotesAndRidesWithThePlayersLook() {
        val view = mapAt(lng, lat)
        val tick = MarkerRepaintTick(windowMs = 0.0)
        val layer = CharacterPucksLayer(view, repaintTick = tick)
        val look = CharacterAppearance(hair = "#AA2200", hat = "hat_cap", topColor = "#2255AA")
        runBlocking {
            layer.install()
            layer.setOwnAppearance(look, TravelMode.FOOT)
            layer.refresh()
        }
        val slot = layer.poseSink(PuckBatchPlan.OWN_KEY) as PuckSlot
        assertEquals(CharacterPucksLayer.modelKey(look), slot.model.id)

        layer.own.updatePosition(lng, lat)
        layer.own.setHeading(90f)
        layer.own.setWalking(true)
        frames(view, 40)
        // After 40 frames, about 0.64 s of sleeps, walking has selected the walk clip and the
        // heading sits at 90° within 1°.
        assertEquals("walk", slot.animator.clipName)
        assertEquals(90f, slot.headingNowDeg, 1f)
        // The puck stands at the camera centre, the middle of the screen.
        val (x, y) = ndc(slot)
        assertEquals(0f, x, 0.01f)
        assertEquals(0f, y, 0.01f)
        assertTrue(layer.stats().startsWith("ludziki=1 modele_gpu=1"))
        // The repaint count is kept so the test can later check that the mode switch requested
        // more repaints.
        val repaints = tick.requests
        assertTrue(repaints > 0)

        layer.own.setWalking(false)
        frames(view, 3)
        assertEquals("idle", slot.animator.clipName)

        // An emote frame lifts the animation root while the jump plays.
        val root = slot.model.scene.nodes.indexOfFirst { it.name == "character-a" }
        val restY = slot.animator.globalMatrix(root)!![13]
        val director = PuckEmoteDirector()
        director.trigger("route-start", 1_000L)
        // The frame is taken 190 ms after the trigger, inside the jump. At 2,000 ms, 1,000 ms
        // after the trigger, the director returns no frame and the slot's emote clears.
        layer.own.setEmoteFrame(director.frame(1_190L))
        frames(view, 2)
        assertEquals(PuckEmote.JUMP, slot.animator.emoteFrame?.clip)
        assertEquals(restY + PuckEmote.JUMP_HEIGHT, slot.animator.globalMatrix(root)!![13], 0.05f)
        layer.own.setEmoteFrame(director.frame(2_000L))
        assertEquals(null, slot.animator.emoteFrame)

        // Another travel mode: the own puck rides a vehicle model, keeping position and heading.
        runBlocking { layer.setOwnAppearance(look, TravelMode.BIKE); layer.refresh() }
        val bike = layer.poseSink(PuckBatchPlan.OWN_KEY) as PuckSlot
        assertNotEquals(slot.model.id, bike.model.id)
        assertEquals(TravelMode.BIKE, bike.animator.rideMode)
        frames(view, 2)
        assertEquals("drive", bike.animator.clipName)
        assertEquals(90f, bike.headingTargetDeg, 0f)
        assertTrue(bike.hasPosition)
        assertTrue(tick.requests > repaints)

        // Hidden, it is neither posed nor animated.
        layer.own.setVisible(false)
        val before = bike.mvpBase.copyOf()
        // A move of 0.001° of longitude is about 68 m at this latitude, yet the matrix stays equal
        // element for element while the puck is hidden.
        layer.own.updatePosition(lng + 0.001, lat)
        frames(view, 2)
        assertTrue(before.contentEquals(bike.mvpBase))
    }
}
