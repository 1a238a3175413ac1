package app.valrodex.app.ui.character

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.valrodex.app.ui.composeRuleChain
import app.valrodex.app.ui.containerFor
import app.valrodex.core.AppContainer
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.ServerConfig
import app.valrodex.puck3d.PuckGlbParser
import app.valrodex.stub.server.GameServer
import io.github.sceneview.SceneView
import io.github.sceneview.node.ModelNode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A new account's character wizard, saved through the app's view model to this device and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
// A taller screen than the default, so the look step has room for its grids and colour rows.
@Config(application = Application::class, qualifiers = "h800dp")
class CharacterCreatorScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = composeRuleChain(compose)

    private val server = GameServer().start()
    private val container: AppContainer = containerFor(server)

    @After fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    // The view model and the model loader resume on the main looper, which the condition keeps
    // running; state they write is applied here too, as compose's process-wide UI dispatcher may have
    // lost its message when Robolectric reset the looper after an earlier test.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun aNewAccountCreatesItsCharacterAndItIsSavedHereAndOnTheServer() {
        val session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        val viewModel = CharacterViewModel.factory(container.characterStore, session, null, container.progressRepository)
            .create(CharacterViewModel::class.java)
        var done = 0
        compose.setContent { CharacterCreatorScreen(viewModel = viewModel, onDone = { done++ }) }

        // Name: too short is refused, then a valid one moves on.
        compose.onNode(hasSetTextAction()).performTextInput("O")
        click("Next")
        compose.onNodeWithText("The name must have at least 2 characters.").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("la")
        click("Next")

        click("Female")
        click("Next")

        // Look: a random look, then the 3D preview holds the model built for it.
        click("Random look")
        waitFor { compose.activity.window.decorView.find(SceneView::class.java)?.childNodes?.any { it is ModelNode } == true }
        val model = compose.activity.window.decorView.find(SceneView::class.java)!!.childNodes.filterIsInstance<ModelNode>().single()
        val bytes = model.modelInstance.buffer.let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }
        assertNotNull(PuckGlbParser.parse(bytes))
        // The flat paper-doll preview replaces it on the chip.
        click("Show skeleton")
        compose.waitForIdle()

        click("Hats")
        click("Cap")
        click("Accessories")
        compose.onAllNodesWithText("None")[0].performClick()
        click("Scarf")

        // Colours: the first unlabelled round button of the skin row opens the custom colour dialog.
        click("Colours")
        val unlabelled = hasClickAction() and SemanticsMatcher("no text") {
            !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription)
        }
        compose.onAllNodes(unlabelled)[0].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("#3366CC")
        click("Apply")
        click("Next")

        compose.onNodeWithText("Ola").assertExists()
        click("Create and go to the map")
        waitFor { done == 1 }

        val stored = container.characterStore.loadForUser(session.userId)!!
        assertEquals("Ola", stored.name)
        assertEquals(CharacterGender.Female, stored.gender)
        assertEquals("#3366CC", stored.appearance.skin)
        assertEquals("hat_cap", stored.appearance.hat)
        assertEquals(listOf("acc_scarf"), stored.appearance.equippedAccessories())

        val account = server.state.accounts.getValue(session.userId)
        assertEquals("Ola", account.displayName)
        assertEquals("Female", account.gender)
        assertEquals("#3366CC", account.appearance["skin"]!!.jsonPrimitive.content)
        assertEquals("hat_cap", account.appearance["hat"]!!.jsonPrimitive.content)
        // The server's tag comes back into the saved character.
        assertTrue(stored.tag.isNotBlank())
        assertEquals(account.tag, stored.tag)
    }

    @Test
    fun savingAnExistingCharacterKeepsItsAvatar() {
        val session = runBlocking { container.authRepository.register("jan@example.com", "walk-the-city").getOrThrow() }
        val existing = PlayerCharacter(session.userId, "Jan", CharacterGender.Male, avatarId = "humanoid_v2")
        val viewModel = CharacterViewModel.factory(container.characterStore, session, existing, container.progressRepository)
            .create(CharacterViewModel::class.java)
        viewModel.save()
        waitFor { container.characterStore.loadForUser(session.userId) != null }
        assertEquals("humanoid_v2", container.characterStore.loadForUser(session.userId)!!.avatarId)
        assertEquals("humanoid_v2", server.state.accounts.getValue(session.userId).avatarId)
    }
}
