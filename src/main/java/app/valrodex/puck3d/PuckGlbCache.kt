/*
 * Builds GLB bytes for a character look, parses them into a scene and keeps both in two caches
 * keyed by the normalized look. Each entry point stores the application context first, since the
 * byte loader needs it. Loads then run one at a time under a shared mutex on the default
 * dispatcher.
 */
package app.valrodex.puck3d

import android.content.Context
import android.util.Log
import app.valrodex.core.character.BlockyGlb
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache GLB budowanych przez `BlockyGlb` oraz scen sparsowanych przez `PuckGlbParser`,
 * kluczowany znormalizowanym [PuckLook].
 *
 * Singleton `object` — żywotność podąża za procesem.
 *
 * LRU na [SLOTS] znormalizowanych wyglądów (`PuckModelCache`).
 */
object PuckGlbCache {

    private const val TAG = "PuckGlbCache"

    /**
     * Set by each entry point before any load; the byte loader reads it and throws while it is
     * still null.
     */
    @Volatile private var appContext: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    private val bytes: PuckModelCache<PuckLook, ByteArray> = PuckModelCache(SLOTS) { look ->
        BlockyGlb.build(
            appContext
                ?: error("PuckGlbCache bez kontekstu — najpierw warm()/scene()"),
            look.appearance,
            travelMode = look.travelMode,
        )
    }
    /**
     * Reads bytes from the byte cache directly rather than through the suspend bytes(), so it runs
     * inside the already held mutex without locking again.
     */
    private val scenes: PuckModelCache<PuckLook, PuckScene> = PuckModelCache(SLOTS) { look ->
        val out = bytes[look]
        PuckGlbParser.parse(out) ?: error("PuckGlbParser nie sparsował GLB dla ${look.appearance.hashCode()}")
    }

    const val SLOTS = 6

    internal fun stats(): String {
        val g = bytes.stats()
        val s = scenes.stats()
        return "glb: $g | sceny: $s"
    }

    /** Rozgrzewka w tle — buduje GLB i scenę, jeśli jeszcze ich nie ma w cache. */
    fun warm(context: Context, appearance: CharacterAppearance, travelMode: TravelMode = TravelMode.FOOT) {
        appContext = context.applicationContext
        val key = PuckLook(appearance, travelMode).normalized
        // This check runs without the lock. If only the bytes are cached, the background load
        // still runs to fill the scene cache.
        if (bytes.containsKey(key) && scenes.containsKey(key)) return
        scope.launch { runCatching { scene(context.applicationContext, appearance, travelMode) } }
    }

    internal suspend fun bytes(
        context: Context,
        appearance: CharacterAppearance,
        travelMode: TravelMode = TravelMode.FOOT,
    ): ByteArray {
        appContext = context.applicationContext
        val look = PuckLook(appearance, travelMode).normalized
        // Unlike scene(), a build failure here propagates to the caller instead of becoming null.
        return mutex.withLock { withContext(Dispatchers.Default) { bytes[look] } }
    }

    /** Sparsowana scena — null, gdy build/parse się nie powiódł. */
    internal suspend fun scene(
        context: Context,
        appearance: CharacterAppearance,
        travelMode: TravelMode = TravelMode.FOOT,
    ): PuckScene? {
        appContext = context.applicationContext
        val look = PuckLook(appearance, travelMode).normalized
        return mutex.withLock {
            // Any exception from the build or the parse is logged by its message and turned into a
            // null result.
            runCatching { withContext(Dispatchers.Default) { scenes[look] } }
                .onFailure { Log.e(TAG, "build/parse nie wyszedł: ${it.message}") }
                .getOrNull()
        }
    }
}
