package app.valrodex.app.ui.account

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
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

/** What the account and settings tests share: the app's container against the server stand-in. */
object AccountTestHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Points the app at [server] (or at [apiRoot]) and builds its container as the application does. */
    fun container(server: GameServer, apiRoot: String = server.apiRoot): AppContainer {
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, apiRoot)
        return AppContainer(app, CrashReportStore(app))
    }

    /** Plays the Old Town loop to its end and collects the fountain find, through the app's repository. */
    suspend fun playOldTownAndAFind(container: AppContainer) {
        val progress = container.progressRepository
        val run = progress.startRun("r-old-town", 52.2477, 21.0137).getOrThrow()
        progress.completeStop(run.id, "gps", 52.2477, 21.0137).getOrThrow()
        progress.completeStop(run.id, "puzzle", null, null, "Sword").getOrThrow()
        progress.completeStop(run.id, "gps", 52.2512, 21.0089).getOrThrow()
        progress.collectFind("f-fountain-park", 52.2545, 21.0112).getOrThrow()
    }

    /** [compose] behind a rule that makes the compose host activity known to the package manager. */
    fun rules(compose: TestRule): RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** Waits for [text] (see [waitFor]). */
    fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) = waitFor {
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for [condition], running the main looper and applying state written off the UI
     * thread: compose's UI dispatcher is process-wide, and a message of it dropped when Robolectric
     * resets the looper after an earlier test leaves it silent.
     */
    fun ComposeContentTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * A TCP relay in front of the server, so a test can take the network away from a running app
     * ([cut]) and give it back on the same address ([restore]).
     */
    class NetworkSwitch(private val server: GameServer) {
        private val loopback = InetAddress.getLoopbackAddress()
        private val port = ServerSocket(0, 50, loopback).use { it.localPort }
        private val open = Collections.synchronizedList(mutableListOf<Socket>())
        @Volatile private var listener: ServerSocket? = null

        /** The API root the app uses instead of the server's. */
        val apiRoot: String get() = "http://127.0.0.1:$port/api/"

        fun restore() {
            val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, port)) }
            listener = socket
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    val upstream = Socket(loopback, URI(server.root).port)
                    open += client
                    open += upstream
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        fun cut() {
            listener?.close()
            synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close(); to.close() }
        }
    }
}
