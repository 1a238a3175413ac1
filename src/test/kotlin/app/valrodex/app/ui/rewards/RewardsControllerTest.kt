/*
 * Exercises RewardsController directly against a GameServer. A registered account earns tokens by
 * playing, the catalog and balance load, and the beret is redeemed. A second redeem with the stale
 * row is then refused by the server. The controller works in its own coroutine scope, so the test
 * polls its state from the test thread instead of suspending.
 */
package app.valrodex.app.ui.rewards

import android.app.Application
import app.valrodex.app.ui.account.AccountTestHost
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.rewards.RewardsApiFactory
import app.valrodex.stub.server.GameServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tokens earned by playing, spent on the catalog through the rewards controller. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RewardsControllerTest {
    private val server = GameServer().start()
    private val container = AccountTestHost.container(server)
    /**
     * SupervisorJob keeps one failed controller call from cancelling the whole scope. tearDown
     * cancels the scope so no work outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val controller = RewardsController(
        RewardsApiFactory.create(container.tokenStore, container.apiRoot),
        container.authRepository,
        scope,
    )

    @After
    fun tearDown() {
        scope.cancel()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    /**
     * Polls every 20 ms for up to 10 s. On timeout it throws an IllegalStateException whose
     * message includes the controller state.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${controller.state}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun redeemingLowersTheBalanceAndASecondRedeemOfAnOwnedItemIsRefused() {
        runBlocking {
            container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow()
            AccountTestHost.playOldTownAndAFind(container)
        }
        controller.refresh()
        // Requiring loaded and not loading skips any snapshot taken before the first fetch has
        // finished.
        waitUntil { controller.state.loaded && !controller.state.loading }
        val before = controller.state.balance.tokensBalance
        val beret = controller.state.items.single { it.name == "Beret" }
        // The route and the find must have earned at least the beret's cost; otherwise the redeem
        // would be refused for balance.
        assertTrue(before >= beret.costTokens)

        controller.redeem(beret)
        waitUntil { controller.state.lastRedemption != null }
        // The balance must drop by exactly the item's cost.
        assertEquals(before - beret.costTokens, controller.state.balance.tokensBalance)
        assertEquals("Beret", controller.state.lastRedemption?.name)
        // The redeemed row reads as owned at once, not as unaffordable.
        assertEquals("already_owned", controller.blockReason(controller.state.items.single { it.name == "Beret" }))

        // A row still shown from before the redeem gets past the client gate; the server refuses it,
        // and the refusal stays shown once the catalog is reconciled.
        controller.redeem(beret)
        // The error is read only once loading is over, so the catalog reconcile after the refusal
        // has already run.
        waitUntil { !controller.state.loading && controller.state.error != null }
        assertEquals("Masz już tę pozycję.", controller.state.error)
    }
}
