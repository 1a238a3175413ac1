/*
 * Builds the character GLB for each travel mode with one fixed look, parses it back with
 * PuckGlbParser, and checks the parsed scene's node names, clips, embedded textures and mesh
 * colours. The foot model pins down the rig and the dressing. The bike and scooter models must
 * keep all of that, add their vehicle's pivot nodes, and add at least one mesh per part.
 */
package app.valrodex.core.character

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode
import app.valrodex.puck3d.PuckGlbParser
import app.valrodex.puck3d.PuckScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The character model the 3D preview and the map puck load: the base rig, dressed in the chosen look, on the chosen vehicle. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlockyGlbTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both accessories and accessory name the scarf; the hat colour is the one hasSolid looks for
     * in every mode.
     */
    private val look = CharacterAppearance.default.copy(hat = "hat_cap", hatColor = "#C62828", accessories = listOf("acc_scarf"), accessory = "acc_scarf")

    /**
     * The !! fails the test if the built bytes do not parse.
     */
    private fun scene(mode: TravelMode): PuckScene = PuckGlbParser.parse(BlockyGlb.build(app, look, travelMode = mode))!!

    private fun PuckScene.hasSolid(hex: String): Boolean {
        val c = android.graphics.Color.parseColor(hex)
        return meshes.any { m ->
            val f = m.materialBaseColorFactor
            // Only untextured meshes count, and each RGB channel of the base colour factor must be
            // within 0.01 of the hex colour. For example, #C62828 gives about 0.776, 0.157, 0.157;
            // alpha is not compared.
            m.materialTextureIndex < 0 && Math.abs(f[0] - android.graphics.Color.red(c) / 255f) < 0.01f &&
                Math.abs(f[1] - android.graphics.Color.green(c) / 255f) < 0.01f && Math.abs(f[2] - android.graphics.Color.blue(c) / 255f) < 0.01f
        }
    }

    @Test
    fun theModelCarriesTheRigTheLookAndTheVehicleOfTheTravelMode() {
        val foot = scene(TravelMode.FOOT)
        val rig = listOf("character-a", "leg-left", "leg-right", "torso", "arm-left", "arm-right", "head")
        assertTrue(foot.nodes.map { it.name }.containsAll(rig))
        assertEquals(listOf("idle", "walk", "static", "drive"), foot.animations.map { it.name })
        // The skin atlas is embedded, and the hat box is coloured as chosen.
        assertEquals(1, foot.textureImages.size)
        assertTrue(foot.meshes.any { it.materialTextureIndex == 0 })
        assertTrue(foot.hasSolid("#C62828"))

        val vehicleNodes = (BlockyVehicles.all.flatMap { v -> v.pivots.map { it.name } }).toSet()
        // The foot model must carry no node named like any vehicle's pivot.
        assertTrue(foot.nodes.none { it.name in vehicleNodes })
        for (mode in listOf(TravelMode.BIKE, TravelMode.SCOOTER)) {
            val ride = scene(mode)
            val spec = BlockyVehicles.forMode(mode)!!
            val names = ride.nodes.map { it.name }
            assertTrue(mode.name, names.containsAll(rig + spec.pivots.map { it.name }))
            // Each vehicle part adds a box mesh on top of what the rider wears.
            assertTrue(mode.name, ride.meshes.size >= foot.meshes.size + spec.parts.size)
            assertTrue(ride.hasSolid("#C62828"))
        }
    }
}
