package app.valrodex.ar

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.sceneview.environment.Environment
import io.github.sceneview.loaders.EnvironmentLoader

/**
 * AR lighting: loads a neutral IBL asset with `EnvironmentLoader.createKTX1Environment(path)`
 * so model surfaces lit only by environment light don't render black. Falls back to the
 * default environment if the asset can't be loaded.
 */
internal object ArLighting {

    const val TAG = "ArLighting"

    /** Path relative to the assets root. */
    const val NEUTRAL_IBL_ASSET = "environments/neutral/neutral_ibl.ktx"

    /**
     * runCatching turns any load failure into the default environment instead of an exception, so
     * AR still starts without the asset.
     */
    fun arEnvironment(loader: EnvironmentLoader): Environment =
        runCatching { loader.createKTX1Environment(NEUTRAL_IBL_ASSET) }
            .onSuccess { env ->
                val light = env.indirectLight
                // A successful load can still lack indirect light or reflections, so each is
                // logged rather than assumed present.
                Log.i(
                    TAG,
                    "IBL wczytany z assetu $NEUTRAL_IBL_ASSET: " +
                        "indirectLight=${light != null} intensity=${light?.intensity} " +
                        "odbicia=${light?.reflectionsTexture != null} " +
                        "skybox=${env.skybox != null}",
                )
            }
            .getOrElse { e ->
                Log.w(
                    TAG,
                    "Nie wczytałem IBL z assetu $NEUTRAL_IBL_ASSET — scena AR zostaje bez światła środowiskowego, " +
                        "więc pionowe ściany modeli będą czarne (sprawdź, czy plik jest w APK: " +
                        "`unzip -l apk | grep neutral_ibl`)",
                    e,
                )
                // The default environment lacks the neutral IBL, so surfaces lit only by
                // environment light render black.
                loader.createEnvironment()
            }
}

/**
 * Monte l'Environment IBL de la vue AR, mémorisé tant que `engine` et
 * `environmentLoader` ne changent pas.
 */
@Composable
fun rememberArLightingEnvironment(engine: com.google.android.filament.Engine, environmentLoader: EnvironmentLoader): Environment = remember(engine, environmentLoader) { ArLighting.arEnvironment(environmentLoader) }
