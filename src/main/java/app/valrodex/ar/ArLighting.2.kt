package app.valrodex.ar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.sceneview.environment.Environment
import io.github.sceneview.loaders.EnvironmentLoader

/**
 * Monte l'Environment IBL de la vue AR, mémorisé tant que `engine` et
 * `environmentLoader` ne changent pas.
 */
@Composable
fun rememberArLightingEnvironment(engine: com.google.android.filament.Engine, environmentLoader: EnvironmentLoader): Environment = remember(engine, environmentLoader) { ArLighting.arEnvironment(environmentLoader) }
